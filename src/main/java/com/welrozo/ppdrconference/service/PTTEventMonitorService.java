/*
 * Funnels PTT group events onto a single ordered worker. Public event methods wrap their work in
 * runnables tagged with a correlation id and enqueue them; a dispatcher loop kept alive by the
 * scheduled health check drains the queue into a one-thread pool, so tasks run one at a time in
 * enqueue order. Groups live in a concurrent map keyed by group id, created lazily by addGroup
 * under a lock, with the implementation chosen by Constants.CONFERENCE_PROVIDER. getGroup is the
 * one path that runs on the caller's thread instead of the queue.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.EnqueueTask;
import com.welrozo.ppdrconference.ptt.PTTExternalChannel;
import com.welrozo.ppdrconference.ptt.PTTExternalServerMuxType1;
import com.welrozo.ppdrconference.ptt.PTTExternalServerMuxType2;
import com.welrozo.ppdrconference.ptt.PTTGroup;
import com.welrozo.ppdrconference.ptt.PTTLocalMux;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class PTTEventMonitorService {

    /**
     * Number of dispatcher threads; the health check compares the dispatcher pool's active count
     * against it.
     */
    private static final Integer MAX_THREADS=1;
    private static final Integer MAX_TASKS=1; // events run one at a time, in the order they came

    /**
     * The queue itself is lock-free; the lock and condition exist only to wake the dispatcher when
     * work arrives.
     */
    private ConcurrentLinkedQueue<EnqueueTask> taskQueue = new ConcurrentLinkedQueue<>();
    private final Lock lock = new ReentrantLock();
    private final Condition newTaskAvailable = lock.newCondition();
    /**
     * Read by the dispatcher loop on another thread, hence volatile; cleared at shutdown.
     */
    private volatile boolean running = true;
    
    

    private static final Logger logger = LogManager.getLogger(PTTEventMonitorService.class);
    /**
     * Groups are added but never removed in this class, so each group id maps to one instance for
     * the life of the service.
     */
    private final ConcurrentHashMap<String, PTTGroup> eventGroups;
    private final Object updateLockObject;
    /**
     * Random per service instance; used only as a log prefix.
     */
    private final String instanceId;

     
    /**
     * threadPool hosts the dispatcher loop; taskPool runs the queued tasks, and its single thread
     * is what enforces one-at-a-time ordering.
     */
    ExecutorService threadPool = Executors.newFixedThreadPool(MAX_THREADS);
    ExecutorService taskPool = Executors.newFixedThreadPool(MAX_TASKS);
    @Autowired
    SIPServer sipServer;
    @Autowired
    FloorControlHistoryService floorControlHistoryService;

    public PTTEventMonitorService() {
        this.eventGroups = new ConcurrentHashMap<>();
        this.updateLockObject = new Object();
        this.instanceId = UUID.randomUUID().toString();

       
    }

    /**
     * shutdownNow interrupts the dispatcher blocked in await, so its loop exits; taskPool.shutdown
     * lets tasks already submitted finish but accepts no new ones.
     */
    @PreDestroy
    public void destroy() {
        running = false;
        threadPool.shutdownNow();
        taskPool.shutdown();
    }

    /**
     * Runs every 5000 ms. Example: active count 0 < 1 starts a dispatcher; active count 1 starts
     * nothing. Events enqueued before the first tick wait in the queue until a dispatcher starts,
     * and a dispatcher that exited after an interrupt is replaced on a later tick.
     */
    @Scheduled(fixedRate = 5000) 
	public void startHealthCheck() {
		logger.debug("Maximum Threads : {}, Active Thread {} ",MAX_THREADS,((ThreadPoolExecutor) threadPool).getActiveCount());
        Integer threadsStarted = 0;
		if (((ThreadPoolExecutor) threadPool).getActiveCount() < MAX_THREADS) {
			threadsStarted++;
			logger.debug("Starting Registration Monitoring");
			threadPool.execute(this::executeQueuedTasks);			 
		}
        logger.debug("{} Threads started", threadsStarted);    
	}
    /**
     * The group is created inside the queued task if missing, so creation and the event are
     * handled in order with every other queued event.
     */
    public void triggerEvent( String correlationId, String groupId, int eventType, long timeoutPeriod, String participantId,
            boolean isPTTTaken) {
        logger.info("EventId={} GroupId={} ParticipantId={} PTTTaken={} EventType={}",Constants.EVENT.MONITOR_EVENT,groupId,participantId,isPTTTaken,eventType);
        enqueueTask(correlationId,() -> {
            logger.debug("{} Triggering event. Event Type {}", instanceId, eventType);
            if (!eventGroups.containsKey(groupId)) {                
                PTTGroup group = addGroup(groupId, timeoutPeriod);
                handleEvent(correlationId,group, eventType, participantId, isPTTTaken);
                logger.debug("{} Event group with ID {} added successfully.", instanceId, groupId);
            } else {
                logger.debug("{} Event group with ID {} already exists.", instanceId, groupId);
                PTTGroup group = eventGroups.get(groupId);
                if (group != null) {
                    logger.debug("{} Event group with ID {} already exists. Triggering event. Event Type {}", instanceId, groupId, eventType);
                    handleEvent(correlationId,group, eventType, participantId, isPTTTaken);
                    
                }
                else {
                    logger.error("{} Unexpected error. Event group with ID {} does not exist.", instanceId, groupId);
                }
            }
            
        });
    }

    /**
     * Unlike updateGroupMedia, a missing group is created before the participant is added.
     */
    public void addGroupParticipant(String correlationId,String groupId, long timeoutPeriod, String participantId,ChannelInfo channelInfo) {
     
        enqueueTask(correlationId,() -> {
    
            logger.info("EventId={} GroupId={} ParticipantId={} ChannelInfo={}",Constants.EVENT.MONITOR_ADD_PARTICIPANT,groupId,participantId,channelInfo);
            PTTGroup group = eventGroups.get(groupId);
            if (group == null) {
                logger.debug("{} Group {} does not exist. Adding participant {}", instanceId, groupId, participantId);
                group = addGroup(groupId, timeoutPeriod);
            }
            group.addParticipant(correlationId,participantId,channelInfo);
        });

    }

    /**
     * A media update for an unknown group is dropped, not queued for later.
     */
    public void updateGroupMedia(String correlationId,String groupId) {
    
        enqueueTask(correlationId,() -> {
    
            logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_MEDIA_UPDATE, groupId);
            PTTGroup group = eventGroups.get(groupId);
            if (group == null) {
                logger.debug("{} Group {} does not exist. Ignoring Media Update", instanceId, groupId);
                return;
            }
            group.updateMediaTransmission(correlationId);
        });

    }

    /**
     * A missing group is created even just to remove a participant from it.
     */
    public void removeGroupParticipant(String correlationId,String groupId, long timeoutPeriod, String participantId) {
        
        enqueueTask(correlationId,() -> {
    
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.MONITOR_REMOVE_PARTICIPANT,
                    groupId, participantId);
            PTTGroup group = eventGroups.get(groupId);
            if (group == null) {
                logger.debug("{} Group {} does not exist. Removing participant {}", instanceId, groupId, participantId);
                group = addGroup(groupId, timeoutPeriod);
            }
            group.removeParticipant(participantId);
        });

    }

    /**
     * Runs on the caller's thread. The containsKey check is not atomic with the insert, but
     * addGroup re-checks under its lock, so concurrent callers get the same group.
     */
    public PTTGroup getGroup(String groupId, long timeoutPeriod) {
        if (!eventGroups.containsKey(groupId)) {   
            addGroup(groupId, timeoutPeriod);
        }
        return eventGroups.get(groupId);   
    }

    /**
     * Provider 2 maps to PTTExternalServerMuxType1, 3 to PTTExternalServerMuxType2, 4 to
     * PTTExternalChannel, and anything else to PTTLocalMux. The existence check and the put share
     * one lock, so each id gets exactly one group.
     */
    private PTTGroup addGroup(String groupId, long timeoutPeriod) { 
        synchronized (updateLockObject) {
            for (String x : eventGroups.keySet()) {
                logger.debug("{} Group {} - new Group {}", instanceId, x, groupId);
            }
            if (this.eventGroups.containsKey(groupId)) {
                logger.error("{} Group {} already exists", instanceId, groupId);
                return this.eventGroups.get(groupId);
            }
            else {
                logger.debug("{} Adding group {} Conference Mode {}", instanceId, groupId, Constants.CONFERENCE_PROVIDER);
                PTTGroup group = null;
                if (Constants.CONFERENCE_PROVIDER==2) {                    
                    group = new PTTExternalServerMuxType1(floorControlHistoryService, sipServer,groupId, timeoutPeriod, false);                    
                }
                else
                if (Constants.CONFERENCE_PROVIDER==3) {                    
                    group = new PTTExternalServerMuxType2(floorControlHistoryService, sipServer,groupId, timeoutPeriod, false);                    
                }
                else 
                if (Constants.CONFERENCE_PROVIDER==4) {                    
                    group = new PTTExternalChannel(floorControlHistoryService, sipServer,groupId, timeoutPeriod, false);                    
                }
                else {
                    group = new PTTLocalMux(floorControlHistoryService, sipServer,groupId, timeoutPeriod, false);
                }
                eventGroups.put(groupId, group);
                return group;
            }                
        }
    }

    /**
     * Mute: the event flag is cleared only when PTT is not taken, then media stops for the
     * participant. Unmute sets the flag and starts media. Join first tells every other group that
     * the participant shifted, then checks sessions in the new group. Sync only checks sessions;
     * IHF checks the floor; unknown types are only logged.
     */
    private void handleEvent(String correlationId, PTTGroup newGroup, int eventType, String participantId,
            boolean isPTTTaken) {        
        logger.info("EventId={} GroupId={} ParticipantId={} EventType={} PTTTaken={}",Constants.EVENT.MONITOR_REMOVE_PARTICIPANT,newGroup,participantId,eventType,isPTTTaken);    
        switch (eventType) {
            case Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_MUTE:
            if (!isPTTTaken) {
                newGroup.onEventTriggered(false);
            }
            newGroup.stopMediaTransmission(correlationId,participantId);
                
                break;
            case Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_UNMUTE:
                newGroup.onEventTriggered(true);
                newGroup.startMediaTransmission(correlationId,participantId);
                break;
            case Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_JOIN:
                eventGroups.values().forEach(oldGroup -> {
                    if (!oldGroup.getGroupId().equals(newGroup.getGroupId())) { 
                        logger.info("EventId={}, GroupId={} NewGroup={} ParticipantId={}",Constants.EVENT.SHIFT_CONFERENCE,oldGroup.getGroupId(),newGroup.getGroupId(),participantId);   
                        oldGroup.participantShifted(participantId);
                    } 
                });
                newGroup.checkSessions(correlationId,participantId);
                break;
            case Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_SYNC:
                newGroup.checkSessions(correlationId,participantId);
                break;
            case Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_IHF:
                newGroup.checkFloor(participantId);
                break;
            default:
            logger.error("{} Invalid event type: {}", instanceId, eventType);
                break;
        }
    }
    /**
     * The task is offered before signalling; the signal must be sent while holding the lock.
     * Because the dispatcher checks isEmpty while holding the same lock, a signal cannot fall
     * between its check and its await.
     */
    private void enqueueTask(String correlationId,Runnable task) {
		taskQueue.offer(new EnqueueTask(task,correlationId));
		lock.lock();
		try {
			newTaskAvailable.signal();
		} finally {
			lock.unlock();
		}
	}

    
    /**
     * The inner loop re-checks emptiness after each wakeup, which guards against spurious wakeups.
     * The queue is drained until poll returns null, and each task is submitted to taskPool, with
     * the lock held during the drain. On interrupt, the flag is restored and the loop ends.
     */
    private void executeQueuedTasks() {
        while (running) {
            logger.debug("Waiting for task");
            lock.lock();
            try {
                while (taskQueue.isEmpty()) {
                    newTaskAvailable.await();
                }
                Boolean hasTask = true;
                while (Boolean.TRUE.equals(hasTask)) {

                    EnqueueTask task = taskQueue.poll();
                    hasTask = (task != null);
                     if (Boolean.TRUE.equals(hasTask)) {
                        taskPool.submit(() -> executeTask(task));
                     }										
					
				}
                
            } catch (InterruptedException e) {
                logger.error("Conference Service Thread Interrupted", e);
                Thread.currentThread().interrupt();
                break;
            }

            finally {
                lock.unlock();
            }            
        }

        
    }
    /**
     * The correlation id sits in the log4j ThreadContext only while the task runs, so its log
     * lines carry it. Removing it in finally keeps it from leaking to the next task on the reused
     * pool thread, and catching exceptions keeps one failed task from affecting later ones.
     */
    private void executeTask(EnqueueTask task) {
        ThreadContext.put(Constants.CORRELATION_ID, task.correlationId);        
		try {
			task.runnable.run();
		} catch (Exception e) {
			logger.error("Error executing task", e);
		}
        finally {
            ThreadContext.remove(Constants.CORRELATION_ID);			
		}           
    
    }

}
