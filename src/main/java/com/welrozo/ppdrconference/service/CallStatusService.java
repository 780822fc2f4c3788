/*
 * Keeps a conference's call and floor state in step with the media server. It reads and updates
 * conference, channel, participant, dispatcher and extension records through the injected
 * repositories. It builds text commands (originate, luarun, uuid_kill) and sends them through
 * SIPServer as background bgapi jobs. Floor grants are saved on the Conference record and followed
 * by Telephony calls to unmute or resync participants. Each participant's display name and mute
 * handling comes from getParticipantExtensionDetails, which the join and media start/stop methods
 * all call.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.entity.Channel;
import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.DispatcherChannel;
import com.welrozo.ppdrconference.entity.Extension;
import com.welrozo.ppdrconference.entity.ExtensionRule;
import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.AssignFloorStatus;
import com.welrozo.ppdrconference.model.ConferenceStatus;
import com.welrozo.ppdrconference.model.ParticipantExtensionModel;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.repository.ChannelRepository;
import com.welrozo.ppdrconference.repository.ConferenceRepository;
import com.welrozo.ppdrconference.repository.DispatcherChannelRepository;
import com.welrozo.ppdrconference.repository.ExtensionRepository;
import com.welrozo.ppdrconference.repository.ExtensionRuleRepository;
import com.welrozo.ppdrconference.repository.MissingParticipantsRepository;
import com.welrozo.ppdrconference.repository.ParticipantsRepository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CallStatusService {

    /**
     * Shared by every method; most messages carry an EventId from Constants so log lines can be
     * matched to events.
     */
    private static final Logger logger = LogManager.getLogger(CallStatusService.class);

    @Autowired
    ConferenceRepository conferenceRepository;

    @Autowired
    ChannelRepository channelRepository;

    @Autowired
    ParticipantsRepository participantRepository;

    @Autowired
    DispatcherChannelRepository dispatcherChannelRepository;

    @Autowired
    Telephony telephony;

    @Autowired
    SIPServer sipServer;

    @Autowired
    ExtensionRepository extensionRepository;

    @Autowired
    MissingParticipantsRepository missingParticipantsRepository;

    @Autowired
    FloorControlHistoryService floorControlHistoryService;

    @Autowired
    ExtensionRuleRepository extensionRuleRepository;

    /**
     * Publishes this bean through the static holder Constants.callStatusService once Spring has
     * injected the repositories, so code that reads the holder gets a ready instance.
     */
    @PostConstruct
    public void init() {
        logger.info("EventId={}", Constants.EVENT.CALL_STATUS_SERVICE_STARTED);
        Constants.callStatusService.set(this);
    }

    /**
     * Builds a snapshot of one group in four independent steps, each in its own try block, so a
     * failing lookup is logged and leaves the other parts filled. The three list parts fall back
     * to an empty list on failure. The conference part is left as the new ConferenceStatus holds
     * it.
     */
    public ConferenceStatus getCallStatus(String groupId) {
        ConferenceStatus returnValue = new ConferenceStatus();

        try {
            returnValue.setConference(conferenceRepository.findById(groupId));
        } catch (Exception e) {
            logger.error("EventId={} Group={}", Constants.ERROR.UNABLE_TO_FETCH_CONFERENCE_STATUS, groupId, e);
        }

        try {
            // Only channels whose application is "conference", whose application number is this
            // group and whose participant type is "Participant" count as active calls; dispatcher
            // channels are fetched on their own just below.
            returnValue.setActiveCalls(channelRepository.findByApplicationAndApplicationNumberAndParticipantType("conference", groupId, "Participant"));
        } catch (Exception e) {
            returnValue.setActiveCalls(new ArrayList<>());
            logger.error("EventId={} Group={}", Constants.ERROR.UNABLE_TO_FETCH_CHANNEL, groupId, e);
        }

        try {
            returnValue.setDispatcherChannels(dispatcherChannelRepository.findByJoinConference(groupId));
        } catch (Exception e) {
            returnValue.setDispatcherChannels(new ArrayList<>());
            logger.error("EventId={} Group={}", Constants.ERROR.UNABLE_TO_FETCH_DISPATCHER_CHANNEL, groupId, e);
        }

        try {
            returnValue.setMissingParticipants(missingParticipantsRepository.findByJoinConference(groupId));
        } catch (Exception e) {
            returnValue.setMissingParticipants(new ArrayList<>());
            logger.error("EventId={} Group={}", Constants.ERROR.UNABLE_TO_FETCH_MISSING_PARTICIPANTS, groupId, e);
        }

        return returnValue;
    }

    /**
     * Refreshes the floor heartbeat to the current epoch second for the group. Nothing is saved
     * when the conference does not exist.
     */
    public void updateFloorSync(String groupId) {
        Optional<Conference> conference = conferenceRepository.findById(groupId);
        if (conference.isPresent()) {
            conference.get().setFloorTakenHeartBeatEpoch(Instant.now().getEpochSecond());
            conferenceRepository.save(conference.get());
        }
    }

    /**
     * Removes every channel record tied to the group, and then the channel records of the
     * dispatchers who joined it, matched by each dispatcher channel's UUID.
     */
    public void deleteConferenceChannels(String groupId) {
        channelRepository.deleteByGroupId(groupId);

        // The UUIDs are gathered into a list first, so all dispatcher channels are read before any
        // channel record is deleted.
        List<String> dispatcherChannelIds = new ArrayList<>();
        List<DispatcherChannel> dispatcherChannels = dispatcherChannelRepository.findByJoinConference(groupId);
        for (DispatcherChannel dispatcherChannel : dispatcherChannels) {
            dispatcherChannelIds.add(dispatcherChannel.getUuid());
        }

        for (String uuid : dispatcherChannelIds) {
            channelRepository.deleteByUUID(uuid);
        }
    }

    /**
     * Tries to give the floor of a conference to userId and reports the outcome. The
     * AssignFloorStatus starts as (false, "", ""). It only becomes assigned when the floor is free
     * or already held by this user. Otherwise it names the current holder and, if the requester
     * outranks them, also names them in revokedFrom. Any exception is logged and the status built
     * up to that point is returned.
     */
    public AssignFloorStatus assignFloor(String correlationId, String userId, String conferenceId, String accessType) {
        AssignFloorStatus returnValue = new AssignFloorStatus(false, "", "");

        try {

            // A fresh random id per request, used as the session id of a granted floor and as the
            // prefix that ties this request's debug lines together.
            String accessSessionId = UUID.randomUUID().toString();

            Optional<Participant> participantValue = participantRepository.findById(userId);
            Optional<ExtensionRule> extensionRuleValue = extensionRuleRepository.findByParticipantNo(userId);

            if (participantValue.isPresent() && StringUtils.hasText(participantValue.get().getJoinConference())) {
                logger.debug("{} => assignFloor- Participant {} is already in conference {} : Skipping request for {}", accessSessionId, userId, participantValue.get().getJoinConference(), conferenceId);
                // A participant already joined to a conference is always handled in that
                // conference, whatever conferenceId the caller passed.
                conferenceId = participantValue.get().getJoinConference();
            }

            Optional<Conference> conferenceValue = conferenceRepository.findById(conferenceId);
            logger.debug("{} => assignFloor- Request for {} in conference {}", accessSessionId, userId, conferenceId);

            if (participantValue.isPresent()) {
                // The requester's rank is the effective rank from their extension rule, or 0 when
                // they have none.
                Integer requestAccessLevel = extensionRuleValue.isPresent() ? extensionRuleValue.get().getEffectiveRank() : 0;
                logger.debug("{} => assignFloor- Request for {} in conference {} with access level {}",
                        accessSessionId,
                        userId, conferenceId, requestAccessLevel);
                if (conferenceValue.isPresent()) {
                    logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                            accessSessionId,
                            userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());

                    // Free floor (no holder text) or a repeat request by the current holder both
                    // lead to a grant. A repeat request gets a new session id and new timestamps.
                    if (!StringUtils.hasText(conferenceValue.get().getControlWith()) || conferenceValue.get().getControlWith().equals(userId)) {
                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                        conferenceValue.get().setControlWith(userId);
                        conferenceValue.get().setControlAccessLevel(requestAccessLevel);
                        conferenceValue.get().setAccessType(accessType);
                        conferenceValue.get().setSessionId(accessSessionId);

                        // One epoch second is used for floor taken, heartbeat and call start, so
                        // these fields match exactly. Release is reset to 0 to mark the floor as
                        // held.
                        Long currentEpoch = Instant.now().getEpochSecond();
                        conferenceValue.get().setFloorTakenEpoch(currentEpoch);
                        conferenceValue.get().setFloorReleaseEpoch(0L);
                        conferenceValue.get().setFloorTakenHeartBeatEpoch(currentEpoch);
                        conferenceValue.get().setCallStartedEpoch(currentEpoch);
                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                        // The grant is saved before the unmute request is sent to telephony.
                        conferenceRepository.save(conferenceValue.get());

                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                        telephony.unMuteParticipant(correlationId, conferenceId, userId);

                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                        returnValue.setAssigned(true);
                    } else {
                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                        // A holder with no stored access level is treated as rank 0, so any
                        // requester with a positive rank outranks them.
                        Integer currentAccessLevel = conferenceValue.get().getControlAccessLevel();
                        returnValue.setAssignedTo(conferenceValue.get().getControlWith());

                        if (currentAccessLevel == null)
                            currentAccessLevel = 0;

                        logger.debug("Control With the user {} having access level {}, request from user {} having access level {}",
                                conferenceValue.get().getControlWith(),
                                conferenceValue.get().getControlAccessLevel(), userId,
                                requestAccessLevel);
                        // Strictly greater rank is needed. Example: holder rank 2, requester rank
                        // 5 gives revokedFrom = holder. Requester rank 2 gives only assignedTo. In
                        // both cases assigned stays false and the conference record is not changed
                        // here.
                        if (requestAccessLevel > currentAccessLevel) {
                            returnValue.setRevokedFrom(conferenceValue.get().getControlWith());
                            logger.debug("Floor Release for {} to be triggered", conferenceValue.get().getControlAccessLevel());
                        }

                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                        // A refused requester is resynced with the conference through telephony;
                        // the false argument is passed as it stands.
                        telephony.syncParticipants(correlationId, conferenceId, userId, false);
                        logger.debug("{} => assignFloor- Request for {} in conference {} with control with {} and access level {}",
                                accessSessionId,
                                userId, conferenceId, conferenceValue.get().getControlWith(), conferenceValue.get().getControlAccessLevel());
                    }
                }
            } else {
                logger.debug("Floor Request Received for group {} by {} but user {} does not exist", conferenceId, userId, userId);
            }

        } catch (Exception e) {
            logger.error("Error in Unable to assign floor to {} for conference {}", userId, conferenceId, e);
        }
        return returnValue;
    }

    /**
     * Records that a dispatcher joined the group's call. The join epoch is stored both as the
     * dispatcher join time and as the call start time, and the dispatcher is flagged as in the
     * call. It does nothing if the conference is missing.
     */
    public void updateDispatcherCallJoinEpoch(String groupId, String dispatcherParticipantId, long dispatcherCallJoinEpoch) {
        Optional<Conference> conference = conferenceRepository.findById(groupId);
        if (conference.isPresent()) {
            conference.get().setDispatcherParticipantId(dispatcherParticipantId);
            conference.get().setCallStartedEpoch(dispatcherCallJoinEpoch);
            conference.get().setDispatcherJoinEpoch(dispatcherCallJoinEpoch);
            conference.get().setIsDispatcherInCall(true);
            conferenceRepository.save(conference.get());
        }
    }

    /**
     * Clears the dispatcher's join epoch and in-call flag. The floor release time is stamped only
     * when no participant holds the floor, so a participant's floor is not marked released.
     */
    public void updateDispatcherLeftTheCall(String groupId) {
        Optional<Conference> conference = conferenceRepository.findById(groupId);
        if (conference.isPresent()) {
            conference.get().setDispatcherJoinEpoch(0L);
            conference.get().setIsDispatcherInCall(false);
            if (!StringUtils.hasText(conference.get().getControlWith()))
                conference.get().setFloorReleaseEpoch(Instant.now().getEpochSecond());
            conferenceRepository.save(conference.get());
        }
    }

    /**
     * Dials participantId into the conference through the media server, but only when the
     * extension subtype is empty or "voip"; other subtypes are just logged. The dialled party sees
     * the active speaker in the X-control_with header as "<activeParticipant>-<name>". The name is
     * "YOU" when the dialled party is the speaker, else their designation. Example: active 1001,
     * dialled 1002 with designation Unit_A gives X-control_with=1001-Unit_A.
     */
    public void joinConference(String activeParticipant, String conferenceId, String participantId) {

        String participantName = activeParticipant;

        String conferenceParameters = "";
        ParticipantExtensionModel participantExtensionModel = getParticipantExtensionDetails(participantId);
        if (participantExtensionModel.getExtensionSubType().isEmpty() || participantExtensionModel.getExtensionSubType().equals("voip")) {
            if (activeParticipant.equals(participantId))
                participantName = "YOU";
            else
                participantName = participantExtensionModel.getDesignation();

            // With mute control enabled, everyone except the active speaker joins with the mute
            // flag inside the conference argument.
            if (Constants.ENABLE_MUTE_CONTROL && !activeParticipant.equals(participantId)) {
                conferenceParameters = "+flags{mute}";
            }

            // The dial target comes from Constants.DIAL_STRING with the #participantId token
            // replaced. The conference number is used as both caller id number and name. A new
            // random origination_uuid is sent with each call.
            String cmd = "originate {sip_h_X-call_Type=group,sip_h_X-control_with=" + activeParticipant + "-" + participantName + ",origination_uuid=" + UUID.randomUUID().toString() + ",ignore_early_media=true,origination_caller_id_number=" + conferenceId + ",absolute_codec_string='" + Constants.MEDIA_MUX_SERVER_CODEC + "',origination_caller_id_name=" + conferenceId + "}"
                    + Constants.DIAL_STRING.replace("#participantId", participantId)
                    + " &conference(" + conferenceId + "@" + Constants.MEDIA_MUX_SERVER_CONFERENCE_PROFILE + conferenceParameters + ")";
            logger.info("EventId={} Participant={} Conference={} OriginateCommand={}", Constants.EVENT.ORIGINATE_COMMAND, participantId, conferenceId, cmd);
            // Sent as a background job, so this method does not wait for the call to be answered.
            sipServer.executeCommandAsync("", "bgapi", cmd);
        } else {
            logger.info("EventId={} Participant={} Conference={} OriginateCommand={}, ExtensionSubType={}", Constants.EVENT.ORIGINATE_COMMAND, participantId, conferenceId, "Participant is not VoIP", participantExtensionModel.getExtensionSubType());
        }
    }

    /**
     * Tells every participant channel in the group that media has stopped. With
     * DISCONNECT_WHEN_IDLE set, each channel is killed. Otherwise the Lua session script gets a
     * status of "idle-IDLE" or, for a dispatcher, "<dispatcherId>-<designation>".
     */
    public void stopMediaTransmission(String groupId, Boolean isDispatcher, String dispatcherParticipantId) {
        logger.info("EventId={} GroupId={}", Constants.EVENT.STOP_MEDIA_TRANSMISSION_ON_SIP_SERVER, groupId);
        String status = "idle-IDLE";
        String enableMuteControl = Constants.ENABLE_MUTE_CONTROL ? "yes" : "no";

        List<Channel> groupChannels = channelRepository.findByApplicationAndApplicationNumberAndParticipantType("conference", groupId, "Participant");
        // Map from channel UUID to conference member id, read once and reused for every channel in
        // the loop below.
        Map<String, Integer> conferenceMembers = sipServer.getConferenceMembers(groupId);

        if (Boolean.TRUE.equals(isDispatcher)) {
            status = dispatcherParticipantId + "-" + getParticipantExtensionDetails(dispatcherParticipantId).getDesignation();
        }

        String muteStatus = "mute";
        for (Channel channel : groupChannels) {
            if (Constants.DISCONNECT_WHEN_IDLE) {
                logger.info("EventId={} Participant={} Conference={} OriginateCommand={}", Constants.EVENT.ORIGINATE_COMMAND, channel.getInitialCallerIdNumber(), groupId, "uuid_kill " + channel.getUuid());
                sipServer.executeCommandAsync("", "bgapi", "uuid_kill " + channel.getUuid());
            } else {
                Integer memberId = conferenceMembers.get(channel.getUuid());

                ParticipantExtensionModel participantExtensionModel = getParticipantExtensionDetails(channel.getInitialCallerIdNumber());

                // A channel that is not a current conference member is passed to the script as
                // member -1.
                if (memberId == null)
                    memberId = -1;

                // Script arguments in order: channel UUID, status, yes/no for mute control, group
                // id, member id, then "unmute" when the channel's own extension model reports mute
                // control disabled, else "mute".
                String cmd = "luarun " + Constants.PPDR_SESSION_CONTROL_FILE + " " + channel.getUuid() + " " + status + " " + enableMuteControl + " " + groupId + " " + memberId + " " + (Boolean.TRUE.equals(participantExtensionModel.getDisableMuteControl()) ? "unmute" : muteStatus);
                logger.info("EventId={} Participant={} Conference={} OriginateCommand={}", Constants.EVENT.ORIGINATE_COMMAND, channel.getInitialCallerIdNumber(), groupId, cmd);
                sipServer.executeCommandAsync("", "bgapi", cmd);
            }
        }

    }

    /**
     * Tells every participant channel that participantId now has the floor by running the Lua
     * session script with "<participantId>-<name>" as status. The talker's own channel, found by a
     * caller id number equal to participantId, sees "YOU" and is unmuted. Other channels see the
     * talker's designation and are muted, unless the talker's model reports mute control disabled.
     */
    public void startMediaTransmission(String groupId, String participantId) {
        logger.info("EventId={} GroupId={} participantId={}", Constants.EVENT.START_MEDIA_TRANSMISSION_ON_SIP_SERVER, groupId, participantId);
        String enableMuteControl = Constants.ENABLE_MUTE_CONTROL ? "yes" : "no";

        List<Channel> groupChannels = channelRepository.findByApplicationAndApplicationNumberAndParticipantType("conference", groupId, "Participant");

        ParticipantExtensionModel participantExtensionModel = getParticipantExtensionDetails(participantId);
        String participantName = participantExtensionModel.getDesignation();

        Map<String, Integer> conferenceMembers = sipServer.getConferenceMembers(groupId);

        for (Channel channel : groupChannels) {
            // A channel with no caller id number is compared as "", so it never counts as the
            // talker's own channel.
            String initialDestinationNumber = StringUtils.hasText(channel.getCallerIdNumber()) ? channel.getCallerIdNumber() : "";
            Integer memberId = conferenceMembers.get(channel.getUuid());

            if (memberId == null)
                memberId = -1;
            // Argument order matches stopMediaTransmission: UUID, status, mute-control flag, group
            // id, member id (-1 if unknown), mute choice. Example: talker 1002 named Unit_A on
            // channel of caller 1005 gives status 1002-Unit_A and, normally, mute.
            String cmd = "luarun " + Constants.PPDR_SESSION_CONTROL_FILE + " " + channel.getUuid() + " " + participantId + "-" + (initialDestinationNumber.equals(participantId) ? "YOU" : participantName) + " " + enableMuteControl + " " + groupId + " " + memberId + " " + ((initialDestinationNumber.equals(participantId) || Boolean.TRUE.equals(participantExtensionModel.getDisableMuteControl())) ? "unmute" : "mute");
            logger.info("EventId={} Participant={} Conference={} OriginateCommand={}", Constants.EVENT.ORIGINATE_COMMAND, channel.getInitialCallerIdNumber(), groupId, cmd);
            sipServer.executeCommandAsync("", "bgapi", cmd);
        }
    }

    /**
     * Looks up an extension by number and builds its display model from the first match only. The
     * designation falls back to the extension number and has spaces replaced by underscores, so it
     * stays one token in command strings. The subtype is "" when blank. The third value is true
     * only when the participant type equals "uhf/vhf", ignoring case. Unknown numbers yield
     * (number, "", false).
     */
    public ParticipantExtensionModel getParticipantExtensionDetails(String extensionNumber) {
        List<Extension> extensions = extensionRepository.findByExtensionNumber(extensionNumber);

        if (extensions != null && !extensions.isEmpty()) {
            String designation = extensions.get(0).getDesignation();
            String participantType = extensions.get(0).getParticipantType();

            // A null participant type becomes "" so the case-insensitive comparison below can run.
            if (participantType == null)
                participantType = "";

            designation = StringUtils.hasText(designation) ? designation : extensionNumber;
            designation = designation.replace(" ", "_");

            return new ParticipantExtensionModel(designation, StringUtils.hasText(extensions.get(0).getExtensionSubType()) ? extensions.get(0).getExtensionSubType() : "", participantType.equalsIgnoreCase("uhf/vhf"));
        } else
            return new ParticipantExtensionModel(extensionNumber, "", false);
    }

    /**
     * Kills every conference channel whose caller id number equals subscriber, so the subscriber
     * is dropped from whichever conference they are in. Channels in other applications are left
     * alone.
     */
    public void dropConferenceChannelIfExists(String subscriber) {
        logger.info("EventId={} Channel={}", Constants.EVENT.DROP_CHANNEL_IF_EXISTS, subscriber);
        List<String> uuids = new ArrayList<>();
        channelRepository.findByCallerIdNumber(subscriber).forEach(channel -> {
            if (channel.getApplication().equals("conference"))
                uuids.add(channel.getUuid());
        });
        for (String uuid : uuids) {
            logger.info("EventId={} Channel={}", Constants.EVENT.DROP_CHANNEL, uuid);
            sipServer.executeCommandAsync("", "bgapi", "uuid_kill " + uuid);
        }
    }

    /**
     * Starts (controlStatus true) or stops (false) the video stream of the conference the user has
     * joined. It returns status 0 on success, or -1 with a message at the first failed check.
     * Checks run in order: extension rule present; H.264 support when starting; user joined to a
     * conference; that conference exists; then the stream holder rule. An exception becomes -1
     * carrying the exception's message.
     */
    public RequestResponse updateVideoStreamControlStatus(String correlationId, String userId, String conferenceId, Boolean controlStatus) {
        RequestResponse returnValue = new RequestResponse();

        try {

            logger.info("EventId={} UserId={} ConferenceId={}", Constants.EVENT.UPDATE_VIDEO_STREAM_STATUS_REQUEST_RECEIVED, userId, conferenceId);

            Optional<ExtensionRule> extensionRuleValue = extensionRuleRepository.findByParticipantNo(userId);

            if (!extensionRuleValue.isPresent()) {
                logger.info("EventId={} UserId={} ConferenceId={} - No Extension Rule found", Constants.EVENT.UPDATE_VIDEO_STREAM_STATUS_REQUEST_RECEIVED, userId, conferenceId);

                returnValue.setStatus(-1);
                returnValue.setMessage("No Extension Rule found for participant");
                return returnValue;
            }
           // H.264 support is checked only for a start request; stopping is allowed without it.
           if (controlStatus && !extensionRuleValue.get().getH264Support()) {
                logger.info("EventId={} UserId={} ConferenceId={} - Participant not allowed to start video stream", Constants.EVENT.UPDATE_VIDEO_STREAM_STATUS_REQUEST_RECEIVED, userId, conferenceId);
                returnValue.setStatus(-1);
                returnValue.setMessage("Participant not allowed to start video stream");
                return returnValue;

            }

            Optional<Participant> participantValue = participantRepository.findById(userId);

            if (!participantValue.isPresent() || !StringUtils.hasText(participantValue.get().getJoinConference())) {
                returnValue.setStatus(-1);
                returnValue.setMessage("Participant not in conference");
                return returnValue;
            }
            else {
                logger.debug("updateVideoStreamStatus- Participant {} is already in conference {}", userId, participantValue.get().getJoinConference());
                // As with the floor, the conference the user has joined replaces the conferenceId
                // passed in.
                conferenceId = participantValue.get().getJoinConference();
                Optional<Conference> conferenceValue = conferenceRepository.findById(conferenceId);

                if (!conferenceValue.isPresent()) {
                    returnValue.setStatus(-1);
                    returnValue.setMessage("Conference does not exist");
                    return returnValue;
                } else {
                    Conference conference = conferenceValue.get();
                    if (controlStatus) {

                        logger.info("EventId={} UserId={} ConferenceId={}", Constants.EVENT.PROCESSING_VIDEO_STREAM_START, userId, conferenceId);
                        // Only one video stream per conference: a start is refused while any
                        // holder is recorded, even if it is the same user.
                        if (StringUtils.hasText(conference.getVideoStreamControlWith())) {
                            returnValue.setStatus(-1);
                            returnValue.setMessage("Video Stream already active by " + conference.getVideoStreamControlWith());
                            return returnValue;
                        } else {
                            // Records the user as stream holder with the current epoch second in
                            // one repository update instead of saving the whole entity.
                            conferenceRepository.updateGroupStreamControlStatus(conferenceId, userId, Instant.now().getEpochSecond());
                        }

                    } else {

                        logger.info("EventId={} UserId={} ConferenceId={}", Constants.EVENT.PROCESSING_VIDEO_STREAM_STOP, userId, conferenceId);
                        // Only the recorded holder may stop the stream; a blank holder also
                        // refuses, and the message names the current holder.
                        if (!StringUtils.hasText(conference.getVideoStreamControlWith()) || !conference.getVideoStreamControlWith().equals(userId)) {
                            returnValue.setStatus(-1);
                            returnValue.setMessage("Unable to stop Video Stream not controlled by " + userId + ", stream is controlled by " + conference.getVideoStreamControlWith());
                            return returnValue;
                        } else {
                            // Stopping clears the holder to "" and its start epoch to 0.
                            conferenceRepository.updateGroupStreamControlStatus(conferenceId, "", 0L);
                        }
                    }
                }
            }
            // Reached only when every check passed and the repository update ran.
            returnValue.setStatus(0);

        } catch (Exception e) {
            logger.error("Error in Unable to update video stream status for {} for conference {}", userId, conferenceId, e);
            returnValue.setStatus(-1);
            returnValue.setMessage(e.getMessage());
        }
        return returnValue;
    }
}
