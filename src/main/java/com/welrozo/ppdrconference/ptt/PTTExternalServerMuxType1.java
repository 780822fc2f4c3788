/*
 * Drives one push-to-talk group whose conference state lives in an external call-status service,
 * fetching a fresh ConferenceStatus each time it needs one. The constructor starts a task that,
 * every two seconds, reads that status, tracks whether a dispatcher channel is present, broadcasts
 * floor taken or idle through the RTCP service, and tears the call down when a timeout rule fires.
 * Join requests go out on media start, on session checks and when a dispatcher arrives; leaving is
 * triggered only from the timeout path. The dispatcher flag, participant number and join epoch are
 * shared between the timer task and callers' threads, and only checkFloor is synchronized.
 */
package com.welrozo.ppdrconference.ptt;

import com.welrozo.ppdrconference.entity.Channel;
import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.MissingParticipant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.ConferenceStatus;
import com.welrozo.ppdrconference.service.ChannelInfo;
import com.welrozo.ppdrconference.service.FloorControlHistoryService;
import com.welrozo.ppdrconference.service.SIPServer;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Relies on PTTGroup for groupId, timeoutPeriod, scheduler, sipServer, activeSessionId and the
 * dispatcher and error-count fields that the methods below read and reset.
 */
public class PTTExternalServerMuxType1 extends PTTGroup {
    private static final Logger logger = LogManager.getLogger(PTTExternalServerMuxType1.class);

    public PTTExternalServerMuxType1(FloorControlHistoryService floorControlHistoryService,
            SIPServer sipServer,
            String groupId,
            long timeoutPeriod,
            Boolean timerPaused) {
        super(floorControlHistoryService,
                sipServer,
                groupId,
                timeoutPeriod,
                timerPaused);

        logger.debug("PTTExternalServerMuxType1 created with groupId: {}",
                groupId);

        // Called last, so the superclass fields are set before the first tick, which runs at once
        // with zero initial delay.
        startMonitoring();
    }

    /**
     * Confirms a participant's claim to hold the floor: the sync is recorded in the call-status
     * service only when the conference's controlWith equals participantId, while a blank
     * controlWith or a different holder is just logged as not synced. It returns early when the
     * service or the conference details are absent.
     */
    @Override
    public synchronized void checkFloor(String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.I_HAVE_FLOOR_UPDATE,
                groupId,
                participantId);

        ConferenceStatus conferenceStatus = getCallStatus();
        if (conferenceStatus == null) {
            logger.info("EventId={} GroupId={}",
                    Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,
                    groupId);
            return;
        }

        if (!conferenceStatus.getConference().isPresent()) {
            logger.info("EventId={} GroupId={}",
                    Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_DETAILS,
                    groupId);
            return;
        }

        Conference conference = conferenceStatus.getConference().get();

        if (StringUtils.hasText(conference.getControlWith()) &&
                conference.getControlWith().equals(participantId)) {
            logger.info("EventId={} GroupId={} ParticipantId={}",
                    Constants.EVENT.I_HAVE_FLOOR_SYNCED,
                    groupId,
                    participantId);

            if (Constants.callStatusService.get() != null) {
                Constants.callStatusService.get().updateFloorSync(groupId);
            }
        } else {
            logger.info("EventId={} GroupId={} ParticipantId={}",
                    Constants.EVENT.I_HAVE_FLOOR_NOT_SYNCED,
                    groupId,
                    participantId);
        }
    }

    /**
     * Only logs; the timeout rules live in the monitoring task instead.
     */
    @Override
    public void onEventTriggered(Boolean timerPaused) {
        logger.info("EventId={} GroupId={} TimerPaused={}",
                Constants.EVENT.GROUP_TIMER_EVENT,
                groupId,
                timerPaused);

    }

    /**
     * Adding, shifting and removing participants are only logged here, because membership is read
     * from the call-status service on each tick.
     */
    @Override
    public void addParticipant(String correlationId, String participantId, ChannelInfo channelInfo) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_ADDING_PARTICIPANT,
                groupId,
                participantId);
    }

    @Override
    public void participantShifted(String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_PARTICIPANT_SHIFTED,
                groupId,
                participantId);
    }

    @Override
    public void removeParticipant(String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_REMOVE_PARTICIPANT,
                groupId,
                participantId);
    }

    @Override
    public void checkSessions(String correlationId, String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_EVENT_CHECK_PARTICIPANT_SESSION,
                groupId,
                participantId);

        // Re-invites this participant, subject to the same gates as every join request: invites
        // enabled, RTCP service present, and a floor holder or dispatcher present.
        sendRequestToParticipantToJoinConference(correlationId, participantId);
    }

    /**
     * Only logs; unlike checkSessions it sends no invite.
     */
    @Override
    public void checkSessionsDispatcher(String correlationId, String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_EVENT_CHECK_PARTICIPANT_SESSION_DISPATCHER,
                groupId,
                participantId);
    }

    @Override
    public void startMediaTransmission(String correlationId, String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={} Cause={}",
                Constants.EVENT.GROUP_START_MEDIA_TRANSMISSION,
                groupId,
                participantId,
                Constants.CAUSE.FLOOR_ASSIGNED);

        // Passes an empty string as the specific participant, the same value the dispatcher-join
        // path passes, whereas checkSessions passes the caller's id; participantId here is used
        // only in the log.
        sendRequestToParticipantToJoinConference(correlationId, "");

        if (Constants.rtcpServerService.get() != null) {
            ConferenceStatus conferenceStatus = getCallStatus();
            if (conferenceStatus == null) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,
                        groupId);
                return;
            }

            if (!conferenceStatus.getConference().isPresent()) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_DETAILS,
                        groupId);
                return;
            }

            Conference conference = conferenceStatus.getConference().get();

            // Media starts only with a floor holder or a dispatcher present. The holder is then
            // controlWith when it has text, otherwise the dispatcher's number, so a regular holder
            // wins here while the join request prefers the dispatcher.
            if (!StringUtils.hasText(conference.getControlWith()) &&
                    !isDispatcherInCall) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.FLOOR_NOT_ASSIGNED,
                        groupId);
                return;
            }

            // callStatusService needs no null check here because getCallStatus returned a non-null
            // status, which it does only when the service was present.
            Constants.callStatusService.get().startMediaTransmission(
                    groupId, StringUtils.hasText(conference.getControlWith()) ? conference.getControlWith() : dispatcherParticipantId);
        }
    }

    @Override
    public void stopMediaTransmission(String correlationId, String participantId) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_STOP_MEDIA_TRANSMISSION,
                groupId, participantId);

        // Unlike start, stopping sends no join request and needs no floor holder; the dispatcher
        // flag and number are forwarded so the call-status service receives the current dispatcher
        // state.
        if (Constants.rtcpServerService.get() != null) {
            ConferenceStatus conferenceStatus = getCallStatus();
            if (conferenceStatus == null) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,
                        groupId);
                return;
            }

            if (!conferenceStatus.getConference().isPresent()) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_DETAILS,
                        groupId);
                return;
            }

            Conference conference = conferenceStatus.getConference().get();

            Constants.callStatusService.get().stopMediaTransmission(
                    groupId, isDispatcherInCall, dispatcherParticipantId);
        }
    }

    /**
     * Each tick fetches the status and refreshes the dispatcher state. Only once the call has a
     * start epoch does it broadcast the floor status and evaluate timeouts. currentTime is read
     * before the status fetch, so all timeout arithmetic within one tick uses the same second.
     */
    private void startMonitoring() {
        logger.info("EventId={} GroupId={}",
                Constants.EVENT.GROUP_INITIATED,
                groupId);

        scheduler.scheduleAtFixedRate(() -> {
            try {
                long currentTime = Instant.now().getEpochSecond();

                logger.debug("EventId={} GroupId={} ParticipantId={}",
                        Constants.EVENT.GROUP_TIMER_VALIDATION,
                        groupId,
                        activeParticipantId);

                ConferenceStatus conferenceStatus = getCallStatus();
                if (conferenceStatus == null) {
                    logger.info("EventId={} GroupId={}",
                            Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,
                            groupId);
                    return;
                }

                if (!conferenceStatus.getConference().isPresent()) {
                    logger.info("EventId={} GroupId={}",
                            Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_DETAILS,
                            groupId);
                    return;
                }

                Conference conference = conferenceStatus.getConference().get();

                // Dispatcher tracking runs before the call-start gate, so a dispatcher who joins
                // before the call starts is still recorded and invited.
                checkIsDispatcher(conferenceStatus);

                registrationCheck++;

                // Skip running the logic if the call has not started yet
                if (conference.getCallStartedEpoch() <= 0) {
                    return;
                }

                transmitFloorStatus(conference);

                checkTimeout(conferenceStatus, conference, currentTime);
            } catch (Exception e) {
                // Catching every exception keeps a failed tick inside the task; with a standard
                // scheduled executor, an exception escaping a periodic task cancels all later
                // runs.
                logger.error("EventId={} GroupId={} Exception={}",
                        Constants.EVENT.GROUP_TIMER_VALIDATION,
                        groupId,
                        e);
            }
        }, 0, 2, TimeUnit.SECONDS);
    }

    /**
     * Sends one missing-participant notice per entry in the status, each only when the RTCP
     * service is present; an empty list returns without logging.
     */
    private void sendMessageToMissingParticipants(ConferenceStatus conferenceStatus) {
        if (conferenceStatus.getMissingParticipants().isEmpty()) {
            return;
        }

        for (MissingParticipant missingParticipant : conferenceStatus.getMissingParticipants()) {
            logger.info("EventId={} GroupId={} ParticipantId={}",
                    Constants.EVENT.GROUP_MISSING_PARTICIPANT,
                    groupId,
                    missingParticipant.getParticipantNo());

            if (Constants.rtcpServerService.get() != null) {
                Constants.rtcpServerService.get().sendMissingParticipant(groupId,
                        missingParticipant.getParticipantNo());
            }
        }
    }

    /**
     * Keeps the dispatcher fields in step with the status. An empty dispatcher channel list clears
     * them and reports a departure only if a dispatcher had been recorded. Otherwise the first
     * channel's participant number is taken, even when several dispatcher channels exist.
     */
    private void checkIsDispatcher(ConferenceStatus conferenceStatus) {
        if (conferenceStatus.getDispatcherChannels().isEmpty()) {
            if (isDispatcherInCall) {
                logger.info("EventId={} GroupId={} ParticipantId={}",
                        Constants.EVENT.GROUP_TIMER_DISPATCHER_LEFT_THE_CALL,
                        groupId,
                        dispatcherParticipantId);

                if (Constants.callStatusService.get() != null) {
                    Constants.callStatusService.get().updateDispatcherLeftTheCall(groupId);
                }
            }

            // Reset on every tick with no dispatcher, so a later arrival is treated as a fresh
            // join with a new epoch.
            isDispatcherInCall = false;
            dispatcherCallJoinEpoch = 0;
            dispatcherParticipantId = "";

        } else {
            dispatcherParticipantId = conferenceStatus.getDispatcherChannels().get(
                    0).getParticipantNo();

            if (!isDispatcherInCall) {
                logger.info("EventId={} GroupId={} ParticipantId={}",
                        Constants.EVENT.GROUP_TIMER_JOINED_THE_CALL,
                        groupId,
                        dispatcherParticipantId);

                dispatcherCallJoinEpoch = Instant.now().getEpochSecond();

                // Set before the join request because that request's floor gate and its choice of
                // holder read isDispatcherInCall; set afterwards, the first invite could be
                // skipped as floor not assigned or could name controlWith instead.
                isDispatcherInCall = true;

                // A random correlation id is generated because this invite starts from the timer
                // rather than from a caller that supplies an id.
                sendRequestToParticipantToJoinConference(UUID.randomUUID().toString(), "");

                if (Constants.callStatusService.get() != null) {
                    Constants.callStatusService.get().updateDispatcherCallJoinEpoch(groupId,
                            dispatcherParticipantId, dispatcherCallJoinEpoch);
                }
            }

            logger.info("EventId={} GroupId={} ParticipantId={}",
                    Constants.EVENT.GROUP_TIMER_DISPATCHER_IN_CALL,
                    groupId,
                    dispatcherParticipantId);
        }
    }

    /**
     * Runs every tick once the call has started: the floor is reported as taken by controlWith
     * when set, otherwise as taken by the dispatcher if one is in the call, otherwise as idle.
     */
    private void transmitFloorStatus(Conference conference) {
        if (Constants.rtcpServerService.get() == null) {
            return;
        }
        if (StringUtils.hasText(conference.getControlWith())) {
            Constants.rtcpServerService.get().sendFloorTaken(
                    groupId, conference.getControlWith());
        } else if (isDispatcherInCall) {
            Constants.rtcpServerService.get().sendFloorTaken(groupId, dispatcherParticipantId);
        } else {
            Constants.rtcpServerService.get().sendFloorIdle(groupId);
        }
    }

    /**
     * Evaluates four independent rules and calls onTimeout at most once per tick even when several
     * fire; isTimeOut only collects their results.
     */
    private void checkTimeout(ConferenceStatus conferenceStatus, Conference conference, long currentTime) {
        Boolean isTimeOut = false;

        // While the dispatcher is within the max PTT duration, no timeout is enforced
        if (isDispatcherInCall) {
            // Example: a dispatcher who joined at epoch 1000 exempts the group from every rule,
            // including the no-call counter, through 1000 + MAX_PTT_DURATION inclusive; from the
            // next second on, the rules apply normally.
            if (currentTime - dispatcherCallJoinEpoch <= Constants.MAX_PTT_DURATION) {
                logger.info("EventId={} GroupId={} ParticipantId={} " +
                                "CurrentTime={} CallStartedEpoch={}",
                        Constants.EVENT.GROUP_TIMER_MAX_CALL_DURATION_IGNORED_FOR_DISPATCHER,
                        groupId,
                        dispatcherParticipantId,
                        currentTime,
                        conference.getCallStartedEpoch());

                return;
            }
        }

        // Timeout 1 : Check if allowed max ptt is completed
        if (StringUtils.hasText(conference.getControlWith()) &&
                currentTime - conference.getCallStartedEpoch() >= Constants.MAX_PTT_DURATION) {
            // Measured from call start, not from when the current holder took the floor, and it
            // fires at exactly MAX_PTT_DURATION seconds because of the >= comparison. Example: a
            // call started at 500 times out at the tick where currentTime reaches 500 +
            // MAX_PTT_DURATION.
            logger.info("EventId={} GroupId={} ParticipantId={} CurrentTime={} CallStartedEpoch={}",
                    Constants.EVENT.GROUP_TIMER_EXPIRED_MAX_CALL_DURATION,
                    groupId,
                    activeParticipantId,
                    currentTime,
                    conference.getCallStartedEpoch());

            isTimeOut = true;
        }

        // Timeout 2 : No PTT press within the timeout period after the floor was released
        if (!StringUtils.hasText(conference.getControlWith()) &&
                currentTime - conference.getFloorReleaseEpoch() > timeoutPeriod) {
            // The comparison is strict: with a timeoutPeriod of 30 and the floor released at 200,
            // a tick at 230 passes and the first tick after 230 fires.
            logger.info("EventId={} GroupId={} ParticipantId={} CurrentTime={} FloorReleaseEpoch={}",
                    Constants.EVENT.GROUP_TIMER_EXPIRED_PTT_WAIT_DURATION,
                    groupId,
                    activeParticipantId,
                    currentTime,
                    conference.getFloorReleaseEpoch());

            isTimeOut = true;
        }

        // Time out 3 : Heartbeat not received from the floor holder
        if (Boolean.TRUE.equals(Constants.ENFORCE_HEALTH_PACKET_TIMER)) {
            // Applies only when the flag is exactly TRUE, so null disables it like FALSE; the
            // heartbeat age uses >=, unlike the strict floor-release rule.
            if (StringUtils.hasText(conference.getControlWith()) &&
                    currentTime - conference.getFloorTakenHeartBeatEpoch() >= timeoutPeriod) {
                logger.info("EventId={} GroupId={} ParticipantId={} CurrentTime={} CallStartedEpoch={}",
                        Constants.EVENT.GROUP_TIMER_EXPIRED_HEARTBEAT_NOT_RECEIVED,
                        groupId,
                        activeParticipantId,
                        currentTime,
                        conference.getCallStartedEpoch());

                isTimeOut = true;
            }
        }

        // Timeout 4 : No call, but the conference exists
        if (conferenceStatus.getActiveCalls().isEmpty() &&
                conferenceStatus.getDispatcherChannels().isEmpty()) {
            // Needs three evaluated ticks with neither active calls nor dispatcher channels, and
            // any evaluated tick with either resets the count. Ticks that return early, before
            // checkTimeout is reached, neither count nor reset, so the three need not be adjacent
            // in time.
            errorCount++;

            if (errorCount >= 3) {
                logger.warn("EventId={} GroupId={} ParticipantId={} CurrentTime={} CallStartedEpoch={}",
                        Constants.EVENT.GROUP_TIMER_CALL_IN_PROGRESS_NO_PARTICIPANT,
                        groupId,
                        activeParticipantId,
                        currentTime,
                        conference.getCallStartedEpoch());

                isTimeOut = true;
            }
        } else {
            errorCount = 0;
        }

        // The counter is cleared on disconnect, so the next call starts a fresh three-tick count.
        if (Boolean.TRUE.equals(isTimeOut)) {
            errorCount = 0;
            onTimeout();
        }
    }

    /**
     * The correlation id for the leave request is built from the group id, since the timer path
     * has no incoming request id.
     */
    private void onTimeout() {
        logger.info("EventId={} GroupId={} Starting call disconnect",
                Constants.EVENT.GROUP_EVENT_TIMEOUT,
                groupId);

        sendRequestToParticipantToLeaveConference("Group ID : " +
                groupId);
    }

    /**
     * Asks the RTCP service to invite the conference's active callers. The gates run in order:
     * invites not explicitly disabled (a null ENABLE_INVITE_FROM_SERVER counts as enabled, because
     * only Boolean.FALSE stops it), RTCP service present, status and conference present, and a
     * floor holder or dispatcher present.
     */
    private void sendRequestToParticipantToJoinConference(String correlationId,
            String specificParticipant) {
        logger.info("EventId={} GroupId={} ParticipantId={}",
                Constants.EVENT.GROUP_JOIN_CONFERENCE,
                groupId,
                specificParticipant);

        // Auto participant invite from conference server is disabled in ENV, so no request
        // is sent to the remote party
        if (Boolean.FALSE.equals(Constants.ENABLE_INVITE_FROM_SERVER)) {
            logger.info("EventId={} GroupId={} ParticipantId={} Cause={}",
                    Constants.EVENT.GROUP_JOIN_CONFERENCE,
                    groupId,
                    specificParticipant,
                    Constants.CAUSE.INVITE_FROM_SERVER_DISABLED);
            return;
        }

        if (Constants.rtcpServerService.get() != null) {
            ConferenceStatus conferenceStatus = getCallStatus();
            if (conferenceStatus == null) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,
                        groupId);
                return;
            }

            if (!conferenceStatus.getConference().isPresent()) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_DETAILS,
                        groupId);
                return;
            }

            Conference conference = conferenceStatus.getConference().get();

            if (!StringUtils.hasText(conference.getControlWith()) && !isDispatcherInCall) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.FLOOR_NOT_ASSIGNED,
                        groupId);
                return;
            }

            List<ChannelInfo> channelInfoList = new ArrayList<>();

            // One ChannelInfo per entry of getActiveCalls only; the caller id number fills both
            // the number and the name.
            for (Channel channel : conferenceStatus.getActiveCalls()) {
                ChannelInfo channelInfo = new ChannelInfo();
                channelInfo.setRemotePartyNumber(channel.getCallerIdNumber());
                channelInfo.setRemotePartyName(channel.getCallerIdNumber());
                channelInfo.setExtensionSubType(channel.getExtensionSubType());

                channelInfoList.add(channelInfo);
            }

            // The holder sent is the dispatcher whenever one is in the call, even if controlWith
            // names another participant.
            Constants.rtcpServerService.get().joinConference(correlationId,
                    groupId, channelInfoList,
                    activeSessionId,
                    isDispatcherInCall ? dispatcherParticipantId : conference.getControlWith(),
                    specificParticipant);
        }
    }

    /**
     * Tears the call down in three steps, all skipped when the RTCP service is absent: an RTCP
     * leave, a SIP-server conference hangup command, then deletion of the group's conference
     * channels. The hangup is issued before the status fetch, so it runs even when no status is
     * available, while channel deletion needs a status.
     */
    private void sendRequestToParticipantToLeaveConference(String correlationId) {
        logger.info("EventId={} GroupId={}",
                Constants.EVENT.GROUP_LEAVE_CONFERENCE,
                groupId);

        if (Constants.rtcpServerService.get() != null) {
            Constants.rtcpServerService.get().leaveConference(correlationId,
                    groupId, activeSessionId);

            // Disconnect all existing participants in the conference
            sipServer.executeCommandAsync(
                    "",
                    "conference",
                    " " + groupId + " hup all");

            ConferenceStatus conferenceStatus = getCallStatus();
            if (conferenceStatus == null) {
                logger.info("EventId={} GroupId={}",
                        Constants.EVENT.CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,
                        groupId);
                return;
            }

            if (Constants.callStatusService.get() != null) {
                Constants.callStatusService.get().deleteConferenceChannels(groupId);
            }
        }
    }

    /**
     * Single access point for status: it returns null both when the call-status service is not yet
     * set and when that service itself returns null, and callers treat either as no conference.
     */
    private ConferenceStatus getCallStatus() {
        ConferenceStatus returnValue = null;

        if (Constants.callStatusService.get() == null) {
            logger.info("EventId={} GroupId={}",
                    Constants.EVENT.CALL_STATUS_SERVICE_WAITING_TO_START,
                    groupId);
        } else {
            returnValue = Constants.callStatusService.get().getCallStatus(
                    groupId);
        }

        return returnValue;
    }

    /**
     * Only logs; media start and stop go through startMediaTransmission and stopMediaTransmission.
     */
    @Override
    public void updateMediaTransmission(String correlationId) {
        logger.info("EventId={} GroupId={}",
                Constants.EVENT.GROUP_MEDIA_UPDATE,
                groupId);
    }
}
