/*
 * Manages a fixed list of channel slots, indexed by channel number, and a task queue that runs
 * media and hang-up work off the calling thread. A scheduled health check sizes the slot list once
 * the application configuration is available and keeps one dispatcher thread alive. enqueueTask
 * adds a task and wakes the dispatcher. The dispatcher drains the queue into a pool of ten worker
 * threads, and each task runs with its correlation ID in the logging context. The call methods
 * look up a slot by index, update it, and notify the PTT event monitor and RTCP services.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.EnqueueTask;
import com.welrozo.ppdrconference.sip.PPDRApp;
import com.welrozo.ppdrconference.sip.SIPCall;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.pjsip.pjsua2.AudioMedia;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ConferenceService {
    /**
     * One dispatcher thread drains the queue, and up to ten workers run tasks concurrently.
     * Because of this, tasks do not necessarily finish in the order they were queued.
     */
    private static final Integer MAX_THREADS = 1;
    private static final Integer MAX_TASKS = 10;

    private ConcurrentLinkedQueue<EnqueueTask> taskQueue = new ConcurrentLinkedQueue<>();
    private final Lock lock = new ReentrantLock();
    private final Condition newTaskAvailable = lock.newCondition();
    private volatile boolean running = true;
    ExecutorService threadPool = Executors.newFixedThreadPool(MAX_THREADS);
    ExecutorService taskPool = Executors.newFixedThreadPool(MAX_TASKS);
    private static final Logger logger = LogManager.getLogger(ConferenceService.class);

    @Autowired
    PTTEventMonitorService pttEventMonitorService;

    @Autowired
    RTCPServerService rtcpServerService;

    /**
     * The list index is the channel number passed to the call methods. Until the health check has
     * filled the list, get(id) throws IndexOutOfBoundsException.
     */
    private CopyOnWriteArrayList<ChannelInfo> callInfo = new CopyOnWriteArrayList<>();

    /**
     * Becomes true once the slot list has been sized. After that the health check never resizes
     * it.
     */
    public volatile boolean isSyncDone = false;

    @PostConstruct
    public void init() {
        Constants.conferenceService.set(this);
    }

    /**
     * shutdownNow interrupts the dispatcher blocked in await, which ends its loop. shutdown lets
     * tasks already submitted to the workers finish.
     */
    @PreDestroy
    public void destroy() {
        running = false;
        threadPool.shutdownNow();
        taskPool.shutdown();
    }

    /**
     * Runs every 5 seconds. If the configuration is not loaded yet, it returns before starting any
     * dispatcher.
     */
    @Scheduled(fixedRate = 5000)
    public void startHealthCheck() throws InterruptedException {

        logger.debug("Maximum Threads : {}, Active Thread {} ",
                MAX_THREADS, ((ThreadPoolExecutor) threadPool).getActiveCount());

        Integer threadsStarted = 0;
        if (!isSyncDone) {
            if (Constants.ppdrApp.get() == null) {
                logger.debug("PPDR App Configuration is null, waiting for configuration to be loaded");
                return;
            } else {
                // Only grows the list. For example, with maxCalls 4 and an empty list it adds four
                // slots, numbered 0 to 3. A list already at or above maxCalls is left as it is.
                while (callInfo.size() < Constants.ppdrApp.get().uaConfiguration.getMaxCalls()) {
                    callInfo.add(new ChannelInfo());
                }
                isSyncDone = true;
                logger.debug("Conference Channel Info Initialized {}", callInfo.size());
            }
        }

        // Starts the dispatcher when none is active, for example after it exited on interruption.
        // getActiveCount is an approximate count.
        if (((ThreadPoolExecutor) threadPool).getActiveCount() < MAX_THREADS) {
            threadsStarted += 1;
            logger.debug("Starting Conference Thread");
            threadPool.execute(this::executeQueuedTasks);
        }

        logger.debug("{} Conference Threads started", threadsStarted);
    }

    public void startCall(
            SIPCall sipCall,
            String callGroup,
            Integer id,
            String callId,
            String callType,
            String callDirection,
            String remotePartyNumber,
            String remotePartyName,
            Boolean hasVideo,
            Integer callState,
            Boolean isDispatcher) {

        logger.info("EventId={} GroupId={} ParticipantId={} ChannelNumber={} CallId={}",
                Constants.EVENT.CONFERENCE_START_CALL, callGroup, remotePartyNumber, id, callId);
        ChannelInfo channelInfo = callInfo.get(id);
        channelInfo.startCall(
                sipCall, callGroup, callId, callType, callDirection,
                remotePartyNumber, remotePartyName, hasVideo, callState,
                isDispatcher);
    }

    public void updateCallState(
            Integer id,
            Integer callState) {

        ChannelInfo channelInfo = callInfo.get(id);
        logger.info("EventId={} GroupId={} ParticipantId={} ChannelNumber={} CallId={} CallState={}",
                Constants.EVENT.CONFERENCE_UPDATE_CALL, channelInfo.getCallGroup(), channelInfo.getRemotePartyNumber(), id, channelInfo.getCallId(), callState);
        channelInfo.setCallState(callState);
    }

    public void answerCall(
            Integer id, Integer callState) {
        ChannelInfo channelInfo = callInfo.get(id);
        logger.info("EventId={} GroupId={} ParticipantId={} ChannelNumber={} CallId={} CallState={}",
                Constants.EVENT.CONFERENCE_ANSWER_CALL, channelInfo.getCallGroup(),
                channelInfo.getRemotePartyNumber(), id, channelInfo.getCallId(), callState);
        channelInfo.answerCall();
        // One correlation ID is shared by both notifications so their log entries can be linked.
        String correlationId = UUID.randomUUID().toString();
        pttEventMonitorService.addGroupParticipant(correlationId, channelInfo.getCallGroup(),
                Constants.DISCONNECT_DURATION,
                channelInfo.getRemotePartyNumber(), channelInfo);
        rtcpServerService.updateInCall(correlationId, channelInfo.getRemotePartyNumber(), channelInfo.getCallGroup());
    }

    public void updateAudioMedia(
            Integer id,
            AudioMedia audioMedia,
            Boolean isReinvite) {

        ChannelInfo channelInfo = callInfo.get(id);
        logger.info("EventId={} GroupId={} ParticipantId={} ChannelNumber={} CallId={}",
                Constants.EVENT.CONFERENCE_UPDATE_AUDIO_MEDIA, channelInfo.getCallGroup(),
                channelInfo.getRemotePartyNumber(), id, channelInfo.getCallId());
        channelInfo.updateAudioMedia(audioMedia);
        // On a re-invite the slot already belongs to a group, so the monitor service is asked to
        // update that group's media using the new stream.
        if (isReinvite) {
            String correlationId = UUID.randomUUID().toString();
            String callGroup = channelInfo.getCallGroup();
            pttEventMonitorService.updateGroupMedia(correlationId, callGroup);

        }
    }

    public void disconnectChannel(int id) {
        ChannelInfo channelInfo = callInfo.get(id);
        // Read before disconnect, because disconnect wipes these fields.
        String callGroup = channelInfo.getCallGroup();
        String remotePartyNumber = channelInfo.getRemotePartyNumber();
        logger.info("EventId={} GroupId={} ParticipantId={} ChannelNumber={} CallId={}",
                Constants.EVENT.CONFERENCE_DISCONNECT_CALL, channelInfo.getCallGroup(),
                channelInfo.getRemotePartyNumber(), id, channelInfo.getCallId());
        channelInfo.disconnect();
        // A slot that never started a call has empty group and party values. In that case it is
        // reset, but no service is told of a participant leaving.
        if (StringUtils.hasText(callGroup) && StringUtils.hasText(remotePartyNumber)) {
            String correlationId = UUID.randomUUID().toString();
            logger.debug("CorelationId : {} nullifying channel for call group {} remote party {}", correlationId, callGroup, remotePartyNumber);
            pttEventMonitorService.removeGroupParticipant(correlationId, callGroup, Constants.DISCONNECT_DURATION, remotePartyNumber);
            rtcpServerService.callEnded(correlationId, remotePartyNumber, callGroup);
        } else {
            logger.debug("Unable to process disconnect call for channel {}", id);
        }
    }

    /**
     * The task is added before signalling. The dispatcher checks isEmpty and awaits while holding
     * the same lock, so the signal cannot arrive between its check and its wait and be lost.
     */
    public void enqueueTask(String correlationId, Runnable task) {
        taskQueue.offer(new EnqueueTask(task, correlationId));
        lock.lock();
        try {
            newTaskAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    public void joinConference(
            String participantId,
            String conferenceId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.CONFERENCE_DTMF_JOIN_CONFERENCE, conferenceId, participantId);
        rtcpServerService.joinSessionAnalogue(participantId, conferenceId);
    }

    public void requestPTT(
            String participantId,
            String conferenceId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.CONFERENCE_DTMF_REQUEST_PTT, conferenceId, participantId);
        rtcpServerService.requestFloor(participantId, conferenceId);
    }

    public void releasePTT(
            String participantId,
            String conferenceId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.CONFERENCE_DTMF_RELEASE_PTT, conferenceId, participantId);
        rtcpServerService.releaseFloor(participantId, conferenceId);
    }

    /**
     * Loops until running is cleared or the thread is interrupted. Each pass blocks until the
     * queue is non-empty, then drains it.
     */
    private void executeQueuedTasks() {
        while (running) {
            logger.debug("Waiting for task");
            lock.lock();
            try {
                // The loop, rather than a single await, handles spurious wakeups and signals whose
                // tasks were already drained.
                while (taskQueue.isEmpty()) {
                    newTaskAvailable.await();
                }

                Boolean hasTask = true;
                while (Boolean.TRUE.equals(hasTask)) {
                    EnqueueTask task = taskQueue.poll();
                    // poll returns null once the queue is empty, which ends the drain. Tasks added
                    // during the drain are picked up in the same pass.
                    hasTask = task != null;
                    if (Boolean.TRUE.equals(hasTask)) {
                        taskPool.submit(() -> {
                            executeTask(task);
                        });
                    }
                }
            } catch (InterruptedException e) {
                logger.error("Conference Service Thread Interrupted", e);
                // Restores the interrupt flag before leaving the loop. The health check can start
                // a new dispatcher later.
                Thread.currentThread().interrupt();
                break;
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Runs on a worker thread. The correlation ID is attached to every log line the task writes,
     * and exceptions are logged so one failing task does not affect the worker.
     */
    private void executeTask(EnqueueTask task) {
        PPDRApp.checkThread("PJ-" + Thread.currentThread().getName());
        ThreadContext.put(Constants.CORRELATION_ID, task.correlationId);
        try {
            task.runnable.run();
        } catch (Exception e) {
            logger.error("Error executing task", e);
        } finally {
            // Removed so a pooled worker does not carry this ID into the next task it runs.
            ThreadContext.remove(Constants.CORRELATION_ID);
        }
    }
}
