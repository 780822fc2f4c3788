/*
 * Runs a push-to-talk group for an external channel, where floor grants and releases drive a
 * MediaSessionManager and a background task enforces timeouts every two seconds.
 * startMediaTransmission records the speaker and asks the RTCP server service to join
 * participants, while stopMediaTransmission clears the speaker and stops the transmission. The
 * monitor disconnects when checkFloor stops refreshing the floor timestamp, ends the session after
 * an idle period with no transmission, and during a transmission either releases the floor past
 * the maximum duration or re-announces that the floor is taken. Changes to speaker and session
 * state happen while holding the inherited updateControlLock, which the monitor also takes before
 * ending a session.
 */
package com.welrozo.ppdrconference.ptt;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.MediaSessionManager;
import com.welrozo.ppdrconference.service.ChannelInfo;
import com.welrozo.ppdrconference.service.FloorControlHistoryService;
import com.welrozo.ppdrconference.service.SIPServer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class PTTExternalChannel extends PTTGroup {
    private static final Logger logger = LogManager.getLogger(PTTExternalChannel.class);

    /**
     * Tracks session and transmission state and timestamps for this group only; the monitoring
     * task reads it every tick.
     */
    private final MediaSessionManager sessionManager;

    /**
     * Monitoring starts as the last step of construction, so the first tick runs immediately with
     * no active session and returns early.
     */
    public PTTExternalChannel(FloorControlHistoryService floorControlHistoryService, SIPServer sipServer, String groupId, long timeoutPeriod, Boolean timerPaused) {
        super(floorControlHistoryService, sipServer, groupId, timeoutPeriod, timerPaused);
        this.sessionManager = new MediaSessionManager(floorControlHistoryService, groupId);
        startMonitoring();
    }

    @Override
    public void checkFloor(String participantId) {
        // Only the current floor holder can refresh haveFloorUpdate; calls from anyone else, or
        // when no one holds the floor, are ignored.
        synchronized (updateControlLock) {
            if (StringUtils.hasText(activeParticipantId) && activeParticipantId.equals(participantId)) {
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.I_HAVE_FLOOR_UPDATE, groupId, participantId);
                haveFloorUpdate = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onEventTriggered(Boolean timerPaused) {
        logger.info("EventId={} GroupId={} TimerPaused={}", Constants.EVENT.GROUP_TIMER_EVENT, groupId, timerPaused);
    }

    @Override
    public void addParticipant(String correlationId, String participantId, ChannelInfo channelInfo) {
        // Only logs and stamps lastEventTimestamp; the given channelInfo is not stored in
        // participants.
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_ADDING_PARTICIPANT, groupId, participantId);
            this.lastEventTimestamp = System.currentTimeMillis();
        }
    }

    @Override
    public void participantShifted(String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_PARTICIPANT_SHIFTED, groupId, participantId);
        }
    }

    @Override
    public void removeParticipant(String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_REMOVE_PARTICIPANT, groupId, participantId);
            // Removing an id that is absent, including a second removal of the same id, logs an
            // error and leaves the map unchanged.
            if (!this.participants.containsKey(participantId)) {
                logger.error("EventId={} GroupId={} ParticipantId={} Cause={}", Constants.EVENT.GROUP_REMOVE_PARTICIPANT, groupId, participantId, Constants.CAUSE.PARTICIPANT_NOT_PRESENT);
            } else {
                this.participants.remove(participantId);
            }
        }
    }

    @Override
    public void checkSessions(String correlationId, String participantId) {
        // Only logs; no join request is sent from here.
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_EVENT_CHECK_PARTICIPANT_SESSION, groupId, participantId);
            logger.info("EventId={} GroupId={} ParticipantId={}, Ignoring the call", Constants.EVENT.GROUP_JOIN_CONFERENCE, groupId, participantId);
        }
    }

    @Override
    public void checkSessionsDispatcher(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_EVENT_CHECK_PARTICIPANT_SESSION_DISPATCHER, groupId, participantId);
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_JOIN_CONFERENCE, groupId, "");
            // The join is skipped when no RTCP server service is set, and the participants map is
            // copied so the service gets a list that later changes do not alter.
            if (Constants.rtcpServerService.get() != null) {
                List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());
                // The caller's participantId is passed as the active participant, not the stored
                // activeParticipantId.
                Constants.rtcpServerService.get().joinConference(correlationId, groupId, channelInfoList, activeSessionId, participantId, "");
            }
        }
    }

    @Override
    public void startMediaTransmission(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            // haveFloorUpdate is seeded with the same millisecond start time, so the health
            // timeout counts from the floor grant until the first checkFloor refresh.
            this.callStartedOn = System.currentTimeMillis();
            this.activeParticipantId = participantId;
            this.haveFloorUpdate = callStartedOn;
            String transmissionId = sessionManager.startTransmission(participantId);
            // The join runs after activeParticipantId is set, so the request carries the new
            // speaker.
            sendRequestToParticipantToJoinConference(correlationId, "");
            logger.info("EventId={} GroupId={} ParticipantId={} TransmissionId={} SessionParticipant={} Cause={}",
                    Constants.EVENT.GROUP_START_MEDIA_TRANSMISSION, groupId, participantId, transmissionId, sessionManager.getCurrentParticipantId(), Constants.CAUSE.FLOOR_ASSIGNED);
        }
    }

    @Override
    public void stopMediaTransmission(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            this.lastEventTimestamp = System.currentTimeMillis();
            // Clearing the speaker turns off the health check and the duration cap in the monitor,
            // both of which require a non-empty activeParticipantId.
            this.activeParticipantId = "";
            this.haveFloorUpdate = 0;
            sessionManager.stopTransmission(participantId);
            logger.info("EventId={} GroupId={} ParticipantId={} TransmissionId={} SessionParticipant={}",
                    Constants.EVENT.GROUP_STOP_MEDIA_TRANSMISSION, groupId, participantId, sessionManager.getSessionId(), sessionManager.getCurrentParticipantId());
        }
    }

    private void startMonitoring() {
        logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_INITIATED, groupId);
        // Runs at a fixed rate with no initial delay and a two-second period.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // Time is in epoch seconds, while haveFloorUpdate is stored in milliseconds and
                // converted below before subtracting.
                long currentTime = Instant.now().getEpochSecond();

                logger.debug("EventId={} GroupId={} ParticipantId={} HasActiveSession={} HasActiveTransmission={} LastTransmissionStartTime={} LastTransmissionStopTime={} CurrentTime={}",
                        Constants.EVENT.GROUP_MONITORING, groupId, activeParticipantId,
                        sessionManager.hasActiveSession(),
                        sessionManager.hasActiveTransmission(),
                        sessionManager.getLastTransmissionStartTime(),
                        sessionManager.getLastTransmissionStopTime(),
                        currentTime);
                // The floor holder is dropped when no refresh arrives for longer than
                // MAX_WAIT_HEALTH_PACKET seconds; for example, a last refresh at 1,000,000,000,000
                // ms becomes 1,000,000,000 s, and with a current time of 1,000,000,031 and a limit
                // of 30 the gap of 31 triggers a disconnect.
                if (Boolean.TRUE.equals(Constants.ENFORCE_HEALTH_PACKET_TIMER && StringUtils.hasText(activeParticipantId)) && currentTime - TimeUnit.MILLISECONDS.toSeconds(haveFloorUpdate) > Constants.MAX_WAIT_HEALTH_PACKET) {
                    logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.I_HAVE_FLOOR_TIMEOUT, groupId, activeParticipantId);
                    disconnectCall();
                }
                // Check for session timeout
                if (!sessionManager.hasActiveSession()) {
                    // Returning ends only this tick, and the schedule keeps running.
                    return; // No active session to monitor
                }
                // If there's no active transmission, check if we should end the session
                if (!sessionManager.hasActiveTransmission()) {
                    synchronized (updateControlLock) {
                        // The check is repeated under the lock because a transmission may have
                        // started between the unlocked check and taking the lock.
                        if (!sessionManager.hasActiveTransmission()
                                && currentTime - sessionManager.getLastTransmissionStopTime() >= timeoutPeriod) {
                            // For example, a stop at second 1000 with timeoutPeriod 30 ends the
                            // session on the first tick at or after second 1030; completeSession
                            // runs first, so onTimeout finds no active session and only sends the
                            // leave request.
                            sessionManager.completeSession();
                            onTimeout();
                        }
                    }
                } else {
                    // We have an active transmission, check if we need to end it
                    // because it caps the maximum transmission time
                    logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_TIMER_PAUSED, groupId, activeParticipantId);
                    if (StringUtils.hasText(activeParticipantId)) {
                        final long transmissionTime = currentTime - sessionManager.getLastTransmissionStartTime();
                        if (transmissionTime >= Constants.MAX_PTT_DURATION) {
                            // Once a transmission has run MAX_PTT_DURATION seconds or more, the
                            // floor is released; otherwise floor-taken is resent on every tick,
                            // which means every two seconds.
                            Constants.rtcpServerService.get().releaseFloor(activeParticipantId, groupId);
                        } else {
                            Constants.rtcpServerService.get().sendFloorTaken(groupId, activeParticipantId);
                        }
                    }
                }
            } catch (Exception e) {
                // A fixed-rate task that throws is not rescheduled, so any error is logged here to
                // keep the monitor alive.
                logger.error("GroupId={} Error in monitoring task: {}", groupId, e.getMessage(), e);
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    private void disconnectCall() {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={}", Constants.EVENT.CALL_TIMEOUT, groupId);
            // onEventTriggered only logs in this class.
            onEventTriggered(false);
            this.callStartedOn = 0L;
            // onTimeout takes the same lock again, which is allowed because Java monitors are
            // reentrant.
            onTimeout();
        }
    }

    private void onTimeout() {
        logger.info("EventId={} GroupId={} Starting call disconnect", Constants.EVENT.GROUP_EVENT_TIMEOUT, groupId);
        synchronized (updateControlLock) {
            // The session may already have been completed by the idle-timeout path, so
            // completeSession is only called while one is active.
            if (sessionManager.hasActiveSession()) {
                sessionManager.completeSession();
            }
            // The text passed here is used as the correlation id of the leave request.
            sendRequestToParticipantToLeaveConference("Group ID : " + groupId);
            // Clearing the speaker stops further health-timeout disconnects on later ticks, even
            // though haveFloorUpdate keeps its old value.
            activeParticipantId = "";
        }
    }

    private void sendRequestToParticipantToJoinConference(String correlationId, String specificParticipant) {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_JOIN_CONFERENCE, groupId, specificParticipant);
        if (Constants.rtcpServerService.get() != null) {
            // The copy gives the RTCP service a fixed list of participants; callers in this class
            // hold updateControlLock while it is made.
            List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());
            Constants.rtcpServerService.get().joinConference(correlationId, groupId, channelInfoList, this.activeSessionId, this.activeParticipantId, specificParticipant);
        }
    }

    private void sendRequestToParticipantToLeaveConference(String correlationId) {
        logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_LEAVE_CONFERENCE, groupId);
        if (Constants.rtcpServerService.get() != null) {
            // Uses the inherited activeSessionId, and is skipped when no RTCP server service is
            // set.
            Constants.rtcpServerService.get().leaveConference(correlationId, groupId, this.activeSessionId);
        }
    }

    @Override
    public void updateMediaTransmission(String correlationId) {
        // Only logs; no media state changes.
        logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_MEDIA_UPDATE, groupId);
    }
}
