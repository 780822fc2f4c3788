/*
 * Turns media-control actions into PTT group events: each method logs an event id with the
 * conference and participant, then passes the same correlation id, conference and participant to
 * the event monitor with a group event type and the shared disconnect duration. The methods differ
 * only in the logged event, the group event type and the PTT-taken flag they pass on. None of them
 * return a value or keep state between calls.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Telephony {

    private static final Logger logger = LogManager.getLogger(Telephony.class);
    @Autowired
    SIPServer sipServer;
    @Autowired
    PTTEventMonitorService pttEventMonitorService;
    /**
     * Always passes true as the PTT-taken flag, in contrast to the mute path, where the caller
     * decides.
     */
    public void unMuteParticipant(String correlationId, String conferenceId, String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.MEDIA_CONTROL_UN_MUTE, conferenceId, participantId);
        pttEventMonitorService.triggerEvent(correlationId, conferenceId, Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_UNMUTE, Constants.DISCONNECT_DURATION, participantId, true);

    }

    public void muteParticipant(String correlationId, String conferenceId, String participantId, boolean isPTTTaken) {
        logger.info("EventId={} GroupId={} ParticipantId={}",Constants.EVENT.MEDIA_CONTROL_MUTE, conferenceId, participantId);
        pttEventMonitorService.triggerEvent(correlationId, conferenceId, Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_MUTE, Constants.DISCONNECT_DURATION, participantId, isPTTTaken);
    }

    /**
     * A fresh join always reports the floor as not taken.
     */
    public void participantJoinConference(String correlationId, String conferenceId, String participantId){
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.MEDIA_CONTROL_JOIN_GROUP, conferenceId, participantId);
        pttEventMonitorService.triggerEvent(correlationId, conferenceId, Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_JOIN, Constants.DISCONNECT_DURATION, participantId, false);
    }

    /**
     * Triggers the same JOIN group event as participantJoinConference, but logs a group-change
     * event and passes the caller's PTT flag through.
     */
    public void shiftConference(String correlationId, String conferenceId, String participantId, boolean isPTTTaken)  {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.MEDIA_CONTROL_CHANGE_GROUP, conferenceId, participantId);
        pttEventMonitorService.triggerEvent(correlationId, conferenceId, Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_JOIN, Constants.DISCONNECT_DURATION, participantId, isPTTTaken);
    }
    
    /**
     * The simulation service calls this with true for each randomly picked participant at the
     * start of a group call.
     */
    public void syncParticipants(String correlationId, String conferenceId, String participantId, boolean isPTTTaken) {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.MEDIA_CONTROL_CHECK_MEDIA_SESSION, conferenceId, participantId);
        pttEventMonitorService.triggerEvent(correlationId, conferenceId, Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_SYNC, Constants.DISCONNECT_DURATION, participantId, isPTTTaken);
    }

    /**
     * Logs the same media-session check event as syncParticipants but triggers the IHF group
     * event.
     */
    public void haveTheFloorUpdate(String correlationId, String conferenceId, String participantId, boolean isPTTTaken) {
        logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.MEDIA_CONTROL_CHECK_MEDIA_SESSION, conferenceId, participantId);
        pttEventMonitorService.triggerEvent(correlationId, conferenceId, Constants.PTT_GROUP_EVENT.PTT_GROUP_EVENT_IHF, Constants.DISCONNECT_DURATION, participantId, isPTTTaken);
    }
}
