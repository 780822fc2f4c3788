/*
 * Runs one push-to-talk group whose media passes through an SFU, where the floor is granted by
 * unmuting the holder through sipServer and revoked by muting them. Participant, floor and session
 * state is inherited and changed under updateControlLock by calls from the signalling side. A
 * monitor started in the constructor ticks every two seconds on the group's scheduler thread. On
 * each tick it reports floor state while a dispatcher is present or the timer is paused, and
 * disconnects on a stale health packet, an overlong paused call or inactivity. Conference join and
 * leave notices go through rtcpServerService when it is set.
 */
package com.welrozo.ppdrconference.ptt;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.service.ChannelInfo;
import com.welrozo.ppdrconference.service.FloorControlHistoryService;
import com.welrozo.ppdrconference.service.SIPServer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

public class PTTExternalServerMuxType2 extends PTTGroup {

    private static final Logger logger = LogManager.getLogger(PTTExternalServerMuxType2.class);

    public PTTExternalServerMuxType2(FloorControlHistoryService floorControlHistoryService, SIPServer sipServer, String groupId, long timeoutPeriod, Boolean timerPaused) {
        super(floorControlHistoryService, sipServer, groupId, timeoutPeriod, timerPaused);

        // The scheduler is built by the superclass constructor before this runs, and with an
        // initial delay of zero the first tick can run before construction finishes.
        startMonitoring();
    }

    /**
     * Only the current floor holder refreshes haveFloorUpdate; calls from anyone else are ignored.
     * The monitor disconnects once this stamp is older than MAX_WAIT_HEALTH_PACKET seconds while
     * the health timer is enforced.
     */
    public void checkFloor(String participantId) {
        synchronized (updateControlLock) {
            if (StringUtils.hasText(activeParticipantId) &&
                    activeParticipantId.equals(participantId)) {
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.I_HAVE_FLOOR_UPDATE, groupId, participantId);
                haveFloorUpdate = System.currentTimeMillis();
            }
        }
    }

    /**
     * Takes no lock and touches only atomics and a volatile field. It marks activity for the
     * inactivity check, and a true value makes the monitor report floor state instead of timing
     * out.
     */
    public void onEventTriggered(Boolean timerPaused) {
        logger.info("EventId={} GroupId={} TimerPaused={}", Constants.EVENT.GROUP_TIMER_EVENT, groupId, timerPaused);

        eventReceived.set(true);
        pauseTimer.set(timerPaused);
        lastEventTimestamp = System.currentTimeMillis();
    }

    public void addParticipant(String correlationId, String participantId, ChannelInfo channelInfo) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_ADDING_PARTICIPANT, groupId, participantId);

            eventReceived.set(true);
            lastEventTimestamp = System.currentTimeMillis();

            // The first participant into an empty map opens a new session id and resets the call
            // start time; later joins reuse both.
            if (participants.size() == 0) {
                activeSessionId = UUID.randomUUID().toString();
                callStartedOn = System.currentTimeMillis();
                logger.info("EventId={} GroupId={} ActiveSession={}", Constants.EVENT.GROUP_START_NEW_SESSION, groupId, activeSessionId);
            }

            // A repeated id is replaced by the new ChannelInfo, and the old channel's call is not
            // ended here.
            if (participants.containsKey(participantId)) {
                logger.info("EventId={} GroupId={} ParticipantId={} Action=RemovingExistingParticipant", Constants.EVENT.GROUP_REMOVE_EXISTING_PARTICIPANT, groupId, participantId);
                participants.remove(participantId);
            }

            participants.put(participantId, channelInfo);

            if (Boolean.TRUE.equals(channelInfo.getIsDispatcher())) {
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_DISPATCHER_IN_CALL, groupId, participantId);
                // Java monitors are reentrant, so this nested call takes updateControlLock again
                // on the same thread without blocking.
                checkSessionsDispatcher(correlationId, participantId);
            }
            // While someone holds the floor, the holder's channel is restarted with the full list,
            // newcomer included, so the new participant hears the ongoing talk. Any exception is
            // logged and the participant stays added.
            if (!activeParticipantId.isEmpty()) {
                try {
                    List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());
                    ChannelInfo activeChannel = participants.get(activeParticipantId);
                    if (activeChannel != null) {
                        logger.info("EventId={} GroupId={} ParticipantId={} ParticipantCount={}", Constants.EVENT.GROUP_START_MEDIA_TRANSMISSION_SINGLE_PARTICIPANT, groupId, participantId, channelInfoList.size());
                        activeChannel.startMediaTransmission(correlationId, channelInfoList);
                        logger.info("EventId={} GroupId={} ParticipantId={} ParticipantCount={}", Constants.EVENT.GROUP_MEDIA_TRANSMISSION_SINGLE_PARTICIPANT_STARTED, groupId, participantId, channelInfoList.size());
                    } else {
                        logger.error("EventId={} GroupId={} ParticipantId={} ParticipantCount={} Cause=ActiveParticipantNotFound", Constants.EVENT.GROUP_START_MEDIA_TRANSMISSION_SINGLE_PARTICIPANT, groupId, participantId, channelInfoList.size());
                    }
                } catch (Exception e) {
                    logger.error("{} Error in PTT Assign while adding participant and active media transmission", instanceId, e);
                }
            }
        }
    }

    public void participantShifted(String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_PARTICIPANT_SHIFTED, groupId, participantId);
            if (!participants.containsKey(participantId)) {
                logger.info("EventId={} GroupId={} ParticipantId={} Cause={}", Constants.EVENT.GROUP_PARTICIPANT_SHIFTED, groupId, participantId, Constants.CAUSE.PARTICIPANT_NOT_PRESENT);
                return;
            }

            // The call is ended later on the conference service queue, but the map entry is
            // removed right away under the lock, so later lookups no longer see it.
            ChannelInfo channelInfo = participants.get(participantId);

            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_PARTICIPANT_SHIFT_CALL_END, groupId, participantId);
            
            Constants.conferenceService.get().enqueueTask("Group Id : " + groupId, () -> {
                channelInfo.endCall();
            });

            participants.remove(participantId);
        }
    }

    public void removeParticipant(String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_REMOVE_PARTICIPANT, groupId, participantId);
            // Removes only the map entry; it ends no call and leaves the floor holder unchanged.
            if (!participants.containsKey(participantId)) {
                logger.error("EventId={} GroupId={} ParticipantId={} Cause={}", Constants.EVENT.GROUP_REMOVE_PARTICIPANT, groupId, participantId, Constants.CAUSE.PARTICIPANT_NOT_PRESENT);
                return;
            }

            participants.remove(participantId);
        }
    }

    public void checkSessions(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_EVENT_CHECK_PARTICIPANT_SESSION, groupId, participantId);
            // This variant only logs; participant session checks take no action.
            logger.info("EventId={} GroupId={} ParticipantId={}, Ignoring the call", Constants.EVENT.GROUP_JOIN_CONFERENCE, groupId, participantId);
        }
    }

    public void checkSessionsDispatcher(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_EVENT_CHECK_PARTICIPANT_SESSION_DISPATCHER, groupId, participantId);
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_JOIN_CONFERENCE, groupId, "");
            // Sends the dispatcher's id as the active participant with a snapshot of the current
            // members; skipped entirely when rtcpServerService is not set.
            if (Constants.rtcpServerService.get() != null) {
                List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());
                Constants.rtcpServerService.get().joinConference(correlationId, groupId, channelInfoList, activeSessionId, participantId, "");
            }
        }
    }

    public void startMediaTransmission(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            // If sipServer has no live call for this participant, the floor is released and they
            // are told to join the conference, and no group state changes.
            if (!sipServer.isHavingActiveCall(groupId, participantId)) {
                logger.error("EventId={} GroupId={} ParticipantId={} Cause={}", Constants.EVENT.GROUP_START_MEDIA_TRANSMISSION, groupId, participantId, Constants.CAUSE.PARTICIPANT_NOT_PRESENT);
                if (Constants.rtcpServerService.get() != null) {
                    Constants.rtcpServerService.get().releaseFloor(participantId, groupId);
                    Constants.rtcpServerService.get().sendNotificationToUserToJoinConference(correlationId, activeSessionId, participantId);
                }
                return;
            }

            // Reset on every grant, so MAX_PTT_DURATION is measured from the latest grant, not
            // from the first join.
            callStartedOn = System.currentTimeMillis();

            activeParticipantId = participantId;
            // Starting the health stamp at the grant time gives the new holder a full
            // MAX_WAIT_HEALTH_PACKET window before their first checkFloor.
            haveFloorUpdate = callStartedOn;

            sendRequestToParticipantToJoinConference(correlationId, "");

            logger.info("EventId={} GroupId={} ParticipantId={} Cause={}", Constants.EVENT.GROUP_START_MEDIA_TRANSMISSION, groupId, participantId, Constants.CAUSE.FLOOR_ASSIGNED);
            try {
                // An unmute failure is only logged, so the floor stays recorded as assigned.
                sipServer.sfuUnMute(groupId, participantId);
            } catch (Exception e) {
                logger.error("{} Error in PTT Assign", instanceId, e);
            }
        }
    }

    public void stopMediaTransmission(String correlationId, String participantId) {
        synchronized (updateControlLock) {
            // The holder is cleared whatever participantId is passed; the id is used only for the
            // mute call.
            activeParticipantId = "";
            haveFloorUpdate = 0;
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_STOP_MEDIA_TRANSMISSION, groupId, participantId);
            try {
                sipServer.sfuMute(groupId, participantId);
            } catch (Exception e) {
                logger.error("{} Error in PTT Release", instanceId, e);
            }
        }
    }

    private void startMonitoring() {
        logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_INITIATED, groupId);
        lastEventTimestamp = System.currentTimeMillis();

        scheduler.scheduleAtFixedRate(() -> {
            long currentTime = System.currentTimeMillis();

            List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());

            // Any dispatcher in the map makes the tick report floor taken, by the holder or else
            // by that dispatcher's number, and return. Every timeout check is skipped, so the
            // group never times out while a dispatcher is present.
            for (ChannelInfo channelInfo : channelInfoList) {
                if (Boolean.TRUE.equals(channelInfo.getIsDispatcher())) {
                    logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_TIMER_PAUSED_DISPATCHER_IN_CALL, groupId);
                    Constants.rtcpServerService.get().sendFloorTaken(groupId,
                            StringUtils.hasText(activeParticipantId) ? activeParticipantId : channelInfo.getRemotePartyNumber());
                    return;
                }
            }

            // With MAX_WAIT_HEALTH_PACKET at 10, the limit is 10000 ms: a holder last heard at t
            // is disconnected by the first tick after t+10000. Because disconnectCall unpauses and
            // marks an event, the checks below then only clear the event flag.
            if (
                    Boolean.TRUE.equals(Constants.ENFORCE_HEALTH_PACKET_TIMER) &&
                            StringUtils.hasText(activeParticipantId) &&
                            (currentTime - haveFloorUpdate) > TimeUnit.SECONDS.toMillis(Constants.MAX_WAIT_HEALTH_PACKET)
            ) {
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.I_HAVE_FLOOR_TIMEOUT, groupId, activeParticipantId);
                disconnectCall();
            }

            // While paused, the inactivity check is skipped and the floor state is broadcast every
            // tick. A call whose start time is set is cut once it reaches MAX_PTT_DURATION
            // seconds.
            if (pauseTimer.get()) {
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_TIMER_PAUSED, groupId, activeParticipantId);

                if (callStartedOn > 0) {
                    if ((currentTime - callStartedOn) >= TimeUnit.SECONDS.toMillis(Constants.MAX_PTT_DURATION)) {
                        disconnectCall();
                    } else if (StringUtils.hasText(activeParticipantId)){
                        Constants.rtcpServerService.get().sendFloorTaken(groupId, activeParticipantId);
                    } else {
                        Constants.rtcpServerService.get().sendFloorIdle(groupId);
                    }
                } else {
                    if (StringUtils.hasText(activeParticipantId)){
                        Constants.rtcpServerService.get().sendFloorTaken(groupId, activeParticipantId);
                    } else {
                        Constants.rtcpServerService.get().sendFloorIdle(groupId);
                    }
                }
                return;
            }

            // A timeout needs both no event since the last tick and a last event older than
            // timeoutPeriod seconds. With a period of 30 and one event at 0, the flag is cleared
            // on the next tick, and the first tick after 30000 ms calls onTimeout. Each event
            // therefore protects at least one tick.
            if (!eventReceived.get() && (currentTime - lastEventTimestamp) >= TimeUnit.SECONDS.toMillis(timeoutPeriod)) {
                onTimeout();
            } else {
                eventReceived.set(false); // Reset for next cycle
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Unpausing through onEventTriggered(false) also marks an event, so the next tick does not
     * time out again at once. Zeroing callStartedOn stops the duration check.
     */
    private void disconnectCall() {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={}", Constants.EVENT.CALL_TIMEOUT, groupId);
            onEventTriggered(false); // De-press PTT
            callStartedOn = 0L;
            onTimeout();
        }
    }

    /**
     * With members present, it removes each entry keyed by the channel's remote party number and
     * queues its endCall. It then sends one leave request and clears the holder. An empty map only
     * logs.
     */
    private void onTimeout() {
        logger.info("EventId={} GroupId={} Starting call disconnect", Constants.EVENT.GROUP_EVENT_TIMEOUT, groupId);
        synchronized (updateControlLock) {
            if (participants.isEmpty()) {
                logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_NO_PARTICIPANT_SKIP_CALL_DISCONNECTION, groupId);
            } else {
                List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());

                for (ChannelInfo channelInfo : channelInfoList) {
                    logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_TIMEOUT_DISCONNECT_CALL, groupId, channelInfo.getRemotePartyNumber());

                    participants.remove(channelInfo.getRemotePartyNumber());
                    
                    Constants.conferenceService.get().enqueueTask("Group Id : " + groupId, () -> {
                        channelInfo.endCall();
                    });
                }
                
                // The group text is passed where a correlation id is expected. activeSessionId is
                // kept here and replaced when the next participant enters the empty map.
                sendRequestToParticipantToLeaveConference("Group ID : " + groupId);
                activeParticipantId = "";
            }
        }
    }
    
    /**
     * Sends the current session, holder and member snapshot; an empty specificParticipant is what
     * startMediaTransmission passes.
     */
    private void sendRequestToParticipantToJoinConference(String correlationId, String specificParticipant) {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.GROUP_JOIN_CONFERENCE, groupId, specificParticipant);
                if (Constants.rtcpServerService.get() != null) {
                    List<ChannelInfo> channelInfoList = new ArrayList<>(participants.values());
                    Constants.rtcpServerService.get().joinConference(correlationId, groupId, channelInfoList, activeSessionId, activeParticipantId, specificParticipant);
                }
    }
    
    private void sendRequestToParticipantToLeaveConference(String correlationId) {
        logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_LEAVE_CONFERENCE, groupId);
        if (Constants.rtcpServerService.get() != null) {
            Constants.rtcpServerService.get().leaveConference(correlationId, groupId, activeSessionId);
        }
    }

    /**
     * This variant only logs media updates.
     */
    @Override
    public void updateMediaTransmission(String correlationId) {
        logger.info("EventId={} GroupId={}", Constants.EVENT.GROUP_MEDIA_UPDATE,groupId);
    }
}
