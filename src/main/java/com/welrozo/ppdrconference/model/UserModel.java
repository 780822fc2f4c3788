/*
 * Tracks one participant's conference, session, call and message state and network endpoint, and
 * sends that participant conference, messaging and floor-control signaling. Each public action
 * takes updateControlLock, updates the shared state where it needs to, then builds either an MCX
 * RTCPPacket, when Constants.ENABLE_MCX_SIGNALING is true, or a PTTData JSON message, and hands it
 * to MCXHelper through sendPacket or sendJSONPacket. Those two senders read the stored address,
 * port, mode and interface, so connectionDetails or joinSession must run before messages reach a
 * real endpoint. Send failures are logged and swallowed, so state changes made before a send
 * remain even when nothing went out.
 */
package com.welrozo.ppdrconference.model;

import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCPC;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCPT;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV1;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV2;
import com.welrozo.ppdrconference.helper.Constants.MCX_PACKET_TYPE;
import com.welrozo.ppdrconference.helper.Constants.PARTICIPANT_STATE;
import com.welrozo.ppdrconference.helper.MCXHelper;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserModel {

    private static final Logger logger = LogManager.getLogger(UserModel.class);

    /**
     * Set only in the constructor; it names this participant in logs, in the
     * participantId@conferenceId user strings and as the JSON user name.
     */
    private String participantId;
    /**
     * Call state, set by updateState and the join and leave paths and reset to IDLE on conference,
     * interface or session change; joinConference reads it to refuse a repeated join.
     */
    private volatile Integer participantState;
    /**
     * Message state kept apart from call state; sendTextMessage sets it to MESSAGE_SENT, and it is
     * reset to IDLE wherever the call state is, except in leaveConference.
     */
    private volatile Integer participantMessageState;
    /**
     * Volatile so that reads made outside the lock, such as the equality check in
     * updateConference, see the latest write; compound updates still go through updateControlLock.
     */
    private volatile String conferenceId;
    private volatile String sessionId;
    private volatile Integer connectionPort;
    private volatile String connectedIpAddress;
    private volatile String connectedMode;
    /**
     * Not set by the constructor, so it stays null until updateConnectionInterface runs; the
     * senders pass 0 in its place while it is null.
     */
    private  volatile Integer connectionInterface;
    /**
     * Single monitor taken by every state update and every public send, so a send never sees
     * half-updated connection details and sends made through the public methods of one model never
     * overlap.
     */
    private final Object updateControlLock = new Object();

    /**
     * Starts both states at IDLE and the string fields at empty, so equals calls and the user
     * strings work before any connection or conference is known; for example a fresh model with id
     * 101 builds the user string 101@.
     */
    public UserModel(String participantId) {
        this.participantId = participantId;
        this.participantState = PARTICIPANT_STATE.IDLE;
        this.participantMessageState = PARTICIPANT_STATE.IDLE;
        this.conferenceId = "";
        this.sessionId = "";
        this.connectionPort = 0;
        this.connectedIpAddress = "";
        this.connectedMode = "";

    }

    /**
     * Stores the endpoint the senders use without touching the states or the conference; the log
     * shows the new values alongside the current conference.
     */
    public void connectionDetails(String connectedIpAddress, Integer connectionPort, String connectedMode) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} UserId={} ConnectedIPAddress={} ConnectionPort={} ConnectedMode={} ",
                    Constants.EVENT.USER_INIT_EVENT, this.conferenceId, this.participantId, connectedIpAddress, connectionPort, connectedMode);
            this.connectedIpAddress = connectedIpAddress;
            this.connectionPort = connectionPort;
            this.connectedMode = connectedMode;
        }
    }

    /**
     * True only when both the stored address and the stored port equal the arguments; the mode and
     * interface arguments take no part in the result, and a null port argument gives false.
     */
    public boolean checkConnectionDetails(String connectedIpAddress, Integer connectionPort, String connectedMode, Integer connectionInterface) {
        synchronized (updateControlLock) {
            return this.connectedIpAddress.equals(connectedIpAddress) && this.connectionPort.equals(connectionPort);
        }
    }

    /**
     * Accepts any state value without checking the current one, so callers own the transition
     * rules; the log records the new state with the current session.
     */
    public void updateState(Integer state) {
        synchronized (updateControlLock) {
            logger.info("EventId={} ParticipantId={} State={} SessionId={}", Constants.EVENT.USER_STATE_CHANGE, this.participantId, state, this.sessionId);
            this.participantState = state;
        }
    }

    /**
     * A call with the same conference id, null included, changes nothing; a different id resets
     * both states to IDLE before the id is stored, so call or message state is never carried into
     * another conference.
     */
    public void updateConference(String conferenceId) {
        // Objects.equals tolerates null on either side; for example moving from G1 to G1 returns
        // at once, while G1 to G2 enters the locked block.
        if (!Objects.equals(this.conferenceId, conferenceId)) {
            synchronized (updateControlLock) {
                this.participantState = PARTICIPANT_STATE.IDLE;
                this.participantMessageState = PARTICIPANT_STATE.IDLE;
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.USER_JOIN_GROUP, conferenceId, this.participantId);
                this.conferenceId = conferenceId;
            }
        }
    }

    /**
     * Resets both states to IDLE on every call, even when the interface value is unchanged, and
     * only then records the interface the senders will use.
     */
    public void updateConnectionInterface(Integer connectionInterface){
        synchronized (updateControlLock) {
            this.participantState = PARTICIPANT_STATE.IDLE;
            this.participantMessageState = PARTICIPANT_STATE.IDLE;
            logger.info("EventId={} GroupId={} ParticipantId={} ConnectionInterface={}", Constants.EVENT.USER_CONNECTION_INTERFACE_CHANGE, conferenceId, this.participantId,connectionInterface);
            this.connectionInterface = connectionInterface;
        }
    }

    /*
     Join Conference Method encapsulates the action of initiating joining a group communication conference with a specified session ID.
     This method is designed to be thread-safe by utilizing a synchronized block.

     Parameters:
     @param sessionId The session ID associated with the conference.
     @param activeParticipant The active participant involved in the conference.
  */
    public void joinConference(String sessionId, String  activeParticipant) {
        synchronized (updateControlLock) {
            // Behavior depends on Constants.CONFERENCE_PROVIDER: 1 signals the participant
            // directly and tracks the join, 2 hands off to the call status service, 3 only sends
            // the JSON connect message, and any other value does nothing.
            if(Constants.CONFERENCE_PROVIDER==1){
                String user = this.participantId + "@" + this.conferenceId;
                logger.info("EventId={} GroupId={} ParticipantId={} ActiveParticipant={}",
                        Constants.EVENT.USER_INITIATE_GROUP_CALL, this.conferenceId, this.participantId,activeParticipant);
                // A repeat join for the same session while JOINING or JOINED is logged as
                // CALL_IN_PROGRESS and dropped, so no second connect is sent; sessionId must be
                // non-null here because equals is called on it.
                if (sessionId.equals(this.sessionId)
                        && (this.participantState == PARTICIPANT_STATE.JOINING || this.participantState == PARTICIPANT_STATE.JOINED)) {
                    logger.error("EventId={} GroupId={} ParticipantId={} Cause={}",
                            Constants.EVENT.USER_INITIATE_GROUP_CALL, this.conferenceId, this.participantId, Constants.CAUSE.CALL_IN_PROGRESS);
                    return;
                } else {
                    // The join is marked before sending, so a second call for this session is
                    // refused even if this send fails, since send errors are only logged.
                    this.participantState = PARTICIPANT_STATE.JOINING;
                    this.sessionId = sessionId;

                    if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                        // The MCPC conferenceConnect packet carries participantId@conferenceId as
                        // the user, the new session and the conference id, with activeParticipant
                        // in the later slots.
                        RTCPPacket joinConference = new RTCPPacket(MCX_MCPC.conferenceConnect, MCX_PACKET_TYPE.mcpc, getSSRC(), 1, user, "VIPs", 'B', "fAValues"
                                , 0, 10, 2, 5, 3, 4, "queuedUsersValues", 1, 10, "queuedUsersIDValues", 12, 3, 6,
                                user, 1, 100, 0, sessionId, this.conferenceId, 0, "Warning field", 1, activeParticipant,
                                "PckMessageKey", 1, "temporaryId", activeParticipant);

                        sendPacket(joinConference);
                    } else {
                        PTTData pttData = new PTTData("conference-connect" ,activeParticipant);
                        sendJSONPacket(pttData);
                    }
                }
            }
            else if(Constants.CONFERENCE_PROVIDER==2){
                // The service holder may be empty, in which case the join is only logged as a
                // warning; this branch leaves participantState and sessionId unchanged either way.
                if(Constants.callStatusService.get()!=null){
                    logger.info("EventId={} GroupId={} ParticipantId={} ActiveParticipant={}",
                            Constants.EVENT.USER_INITIATE_GROUP_CALL, this.conferenceId, this.participantId,activeParticipant);
                    Constants.callStatusService.get().joinConference(activeParticipant,conferenceId, participantId);
                }
                else{
                    logger.warn("EventId={} GroupId={} ParticipantId={} ActiveParticipant={} Cause=ConferenceServiceNotAvailable",
                            Constants.EVENT.USER_INITIATE_GROUP_CALL, this.conferenceId, this.participantId,activeParticipant);
                }
            } else if (Constants.CONFERENCE_PROVIDER==3) {
                // This branch sends the JSON conference-connect message whatever
                // ENABLE_MCX_SIGNALING says, and does not update participantState or sessionId.
                logger.warn("EventId={} GroupId={} ParticipantId={} ActiveParticipant={} Cause=ConferenceServiceNotAvailable",
                        Constants.EVENT.USER_INITIATE_GROUP_CALL, this.conferenceId, this.participantId,activeParticipant);
                PTTData pttData = new PTTData("conference-connect" ,activeParticipant);
                sendJSONPacket(pttData);
            }
        }
    }

    /**
     * Sets call state to IDLE and sends a disconnect; sessionId is kept, but because the state is
     * IDLE a later joinConference with the same session is no longer refused. participant must be
     * non-null.
     */
    public void leaveConference(String sessionId, Participant participant) {
        synchronized (updateControlLock) {
            this.participantState = PARTICIPANT_STATE.IDLE;
            logger.info("EventId={} GroupId={} ParticipantId={} SessionId={}", Constants.EVENT.USER_LEAVE_CONFERENCE, this.conferenceId, this.participantId, sessionId);
            // The user string here is built from the participant's number rather than
            // participantId, so it follows whatever the Participant reports.
            String user = participant.getParticipantNo() + "@" + this.conferenceId;

            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // Same layout as the connect packet, with empty strings in the slots where the
                // connect packet carried activeParticipant.
                RTCPPacket leaveConference = new RTCPPacket(MCX_MCPC.conferenceDisconnect, MCX_PACKET_TYPE.mcpc, getSSRC(), 1, user, "VIPs", 'B', "fAValues", 0,
                        10, 2, 5, 3, 4, "queuedUsersValues", 1, 10, "queuedUsersIDValues", 12, 3, 6, user, 1, 100, 0,
                        sessionId, this.conferenceId, 0, "Warning field", 1, "", "PckMessageKey", 1,
                        "temporaryId", "");

                sendPacket(leaveConference);
            } else {
                PTTData pttData = new PTTData("conference-disconnect", "");
                sendJSONPacket(pttData);
            }
        }
    }

    public void sendTextMessage(String sessionId, String messageSentBy, String messageType, String message, Participant participant) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={} SessionId={}", Constants.EVENT.USER_SEND_TEXT_MESSAGE, this.conferenceId, this.participantId, sessionId);
            // MESSAGE_SENT is recorded before sending, so the message state changes even when the
            // send fails; participant must be non-null.
            this.participantMessageState = PARTICIPANT_STATE.MESSAGE_SENT;

            String user = participant.getParticipantNo() + "@" + this.conferenceId;

            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // Here messageType fills the slot other packets fill with VIPs,
                // messageType@messageSentBy replaces the conference id and the message text
                // replaces the Warning field string; for example type ALERT from 101 gives
                // ALERT@101.
                RTCPPacket textMessage = new RTCPPacket(MCX_MCPC.broadcastTextMessage, MCX_PACKET_TYPE.mcpc, getSSRC(), 1, user, messageType, 'B', "fAValues", 0,
                        10, 0, 5, 3, 4, "queuedUsersValues", 1, 10, "queuedUsersIDValues", 12, 3, 6, user, 1, 100, 0,
                        sessionId, messageType + "@" + messageSentBy, 0, message, 1, messageSentBy,
                        "PckMessageKey", 1, "temporaryId", messageSentBy);

                sendPacket(textMessage);
            } else {
                // The JSON form carries only the text and the sender; messageType and sessionId
                // are not part of it.
                PTTData pttData = new PTTData("broadcast-text-message", message, messageSentBy);
                sendJSONPacket(pttData);
            }
        }
    }

    public void joinSession(Participant participant, Boolean isStreamActive) {
        synchronized (updateControlLock) {
            // Adopts the participant's address, port, mode and joined conference in one locked
            // step, then resets both states, so the acknowledgement goes to the newly copied
            // endpoint; unlike updateConference the states are reset even when the conference is
            // unchanged.
            this.connectedIpAddress = participant.getConnectedIpAddress();
            this.connectionPort = participant.getPort();
            this.connectedMode = participant.getMode();

            this.conferenceId = participant.getJoinConference();
            this.participantState = PARTICIPANT_STATE.IDLE;
            this.participantMessageState = PARTICIPANT_STATE.IDLE;

            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.USER_JOIN_GROUP_NOTIFICATION, this.conferenceId, this.participantId);
            String user = participantId + "@" + this.conferenceId;
            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // The conferenceAck packet uses the fixed strings mcpttSessionID and mcpttGroupId
                // instead of the stored session and conference.
                RTCPPacket joinSessionRequestResponse = new RTCPPacket(MCX_MCPC.conferenceAck, MCX_PACKET_TYPE.mcpc, this.getSSRC(), 1,
                        user,
                        "VIPs",
                        'B',
                        "fAValues",
                        0,
                        10,
                        2,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        3,
                        6,
                        user,
                        1,
                        100,
                        0,
                        "mcpttSessionID",
                        "mcpttGroupId", 0, "Warning field"
                        , 1, user, "PckMessageKey", 1, "temporaryId", user);
                sendPacket(joinSessionRequestResponse);
            } else {
                PTTData pttData = new PTTData("conference-join-ack", "");
                // isStreamActive reaches only the JSON acknowledgement; the MCX packet built above
                // takes no such argument.
                pttData.setIsStreamActive(isStreamActive);
                sendJSONPacket(pttData);
            }
        }
    }

    public void updateFloorTaken(Boolean isVideo, final String user, int messageType) {
        synchronized (updateControlLock) {
            // Tells this participant that user holds the floor; nothing in the model's state
            // changes.
            logger.info("EventId={} GroupId={} ParticipantId={} FloorTakenBy={}", Constants.EVENT.USER_FLOOR_TAKEN, this.conferenceId, this.participantId, user);
            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // A TRUE isVideo selects the MCV1 arbitration-taken message, while FALSE or null
                // falls back to MCPT floorTaken; messageType goes in the slot where the other
                // floor packets pass 1.
                RTCPPacket floorTakenResponse = new RTCPPacket(Boolean.TRUE.equals(isVideo) ? MCX_MCV1.transmissionArbitrationTaken : MCX_MCPT.floorTaken, Boolean.TRUE.equals(isVideo) ? MCX_PACKET_TYPE.mcv1 : MCX_PACKET_TYPE.mcpt, this.getSSRC(), 1,
                        user,
                        "VIPs",
                        'B',
                        "fAValues",
                        0,
                        10,
                        2,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        3,
                        6,
                        user,
                        messageType,
                        100,
                        0,
                        "mcpttSessionID",
                        "mcpttGroupId", 0, "Warning field"
                        , 1, user, "PckMessageKey", 1, "temporaryId", user);
                sendPacket(floorTakenResponse);
            } else {
                PTTData pttData = new PTTData("floor-taken", user);
                sendJSONPacket(pttData);
            }
        }
    }

    /*
    This code is part of a class named UserModel.
    The grantFloor method in the UserModel class is responsible for handling the process of granting control of the floor to the user associated with the model.
    This involves constructing and sending a floor control granted packet, or JSON data when ENABLE_MCX_SIGNALING is not set.
     */
    public void grantFloor(Boolean isVideo) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.USER_GRANT_FLOOR, this.conferenceId, this.participantId);
            // The user string names this participant, for example 101@G7, in every user slot of
            // the packet.
            String user = this.participantId + "@" + this.conferenceId;
            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // TRUE isVideo picks MCV1 transmissionGranted with the mcv1 packet type, otherwise
                // MCPT floorGranted, with null counted as false.
                RTCPPacket floorControlRequestResponse = new RTCPPacket(Boolean.TRUE.equals(isVideo) ? MCX_MCV1.transmissionGranted : MCX_MCPT.floorGranted, Boolean.TRUE.equals(isVideo) ? MCX_PACKET_TYPE.mcv1 : MCX_PACKET_TYPE.mcpt, this.getSSRC(), 1,
                        user,
                        "VIPs",
                        'B',
                        "fAValues",
                        0,
                        10,
                        2,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        3,
                        6,
                        user,
                        1,
                        100,
                        0,
                        "mcpttSessionID",
                        "mcpttGroupId", 0, "Warning field"
                        , 1, user, "PckMessageKey", 1, "temporaryId", user);

                sendPacket(floorControlRequestResponse);
            } else {
                PTTData pttData = new PTTData("floor-granted", "");
                sendJSONPacket(pttData);
            }
        }
    }
    /*
    This code is part of a class named UserModel.
    The denyFloor method in the UserModel class is responsible for handling the process of denying control of the floor to the user associated with the model.
    This involves constructing and sending a floor control denied packet, or JSON data when ENABLE_MCX_SIGNALING is not set.
     */

    public void denyFloor(Boolean isVideo, String userInfo) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.USER_DENY_FLOOR, this.conferenceId, this.participantId);
            // An empty userInfo falls back to this participant's own id, so id 101 in conference
            // G7 gives 101@G7; any other value is used as given, and a null userInfo throws
            // because isEmpty is called on it.
            String user = userInfo.isEmpty() ? this.participantId + "@" + this.conferenceId : userInfo;
            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // Video denials use MCV1 transmissionRejected and audio uses MCPT floorDeny; the
                // JSON form does not carry the user string.
                RTCPPacket floorControlRequestResponse = new RTCPPacket(Boolean.TRUE.equals(isVideo) ? MCX_MCV1.transmissionRejected : MCX_MCPT.floorDeny, Boolean.TRUE.equals(isVideo) ? MCX_PACKET_TYPE.mcv1 : MCX_PACKET_TYPE.mcpt, this.getSSRC(), 1,
                        user,
                        "VIPs",
                        'B',
                        "fAValues",
                        0,
                        10,
                        2,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        3,
                        6,
                        user,
                        1,
                        100,
                        0,
                        "mcpttSessionID",
                        "mcpttGroupId", 0, "Warning field"
                        , 1, user, "PckMessageKey", 1, "temporaryId", user);

                sendPacket(floorControlRequestResponse);
            } else {
                PTTData pttData = new PTTData("floor-deny", "");
                sendJSONPacket(pttData);
            }
        }
    }

    /*
    This code is part of a class named userModel.
    The updateFloorIdle method in the userModel class is responsible for handling the process of updating a floor idle event.
    this involves constructing and sending a floor idle packet, or JSON data when ENABLE_MCX_SIGNALING is not set.
     */
    public void updateFloorIdle(final String user, int messageType) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={} MessageType={}", Constants.EVENT.USER_FLOOR_IDLE, this.conferenceId, this.participantId, messageType);
            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // There is no video variant: the idle message is always MCPT floorIdle, and
                // messageType takes the slot where other floor packets pass 3.
                RTCPPacket floorIdleResponse = new RTCPPacket(MCX_MCPT.floorIdle, MCX_PACKET_TYPE.mcpt, this.getSSRC(), 1,
                        user,
                        "VIPs",
                        'B',
                        "fAValues",
                        0,
                        10,
                        2,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        messageType,
                        6,
                        user,
                        1,
                        100,
                        0,
                        "mcpttSessionID",
                        "mcpttGroupId", 0, "Warning field"
                        , 1, user, "PckMessageKey", 1, "temporaryId", user);

                sendPacket(floorIdleResponse);
            } else {
                PTTData pttData = new PTTData("floor-idle", "");
                sendJSONPacket(pttData);
            }
        }
    }

    /*
    This code is part of the UserModel class.
    the releaseFloor method in the UserModel class is responsible for handling the process of releasing control of the floor from the user associated with the model.
    this involve constructing and sending a floor release packet, or JSON data when ENABLE_MCX_SIGNALING is not set.
     */
    public void releaseFloor(Boolean isVideo) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.USER_RELEASE_FLOOR, this.conferenceId, this.participantId);
            // The acknowledgement always names this participant, never another user.
            String userInfo = this.participantId + "@" + this.conferenceId;

            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // Video releases are acknowledged with MCV2 transmissionControlAck and the mcv2
                // packet type rather than an MCV1 message; audio uses MCPT floorAck.
                RTCPPacket floorReleaseRequestResponse = new RTCPPacket(Boolean.TRUE.equals(isVideo) ? MCX_MCV2.transmissionControlAck : MCX_MCPT.floorAck, Boolean.TRUE.equals(isVideo) ? MCX_PACKET_TYPE.mcv2 : MCX_PACKET_TYPE.mcpt, this.getSSRC(), 1,
                        userInfo,
                        "VIPs",
                        'B',
                        "fAValues",
                        0,
                        10,
                        2,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        3,
                        6,
                        userInfo,
                        1,
                        100,
                        0,
                        "mcpttSessionID",
                        "mcpttGroupId", 0, "Warning field"
                        , 1, userInfo, "PckMessageKey", 1, "temporaryId", userInfo);

                sendPacket(floorReleaseRequestResponse);
            } else {
                PTTData pttData = new PTTData("floor-release-ack", "");
                sendJSONPacket(pttData);
            }
        }
    }

    /*
    This code is part of the userModel class.
    the sendVoiceMessage method in the userModel class is responsible for handling the process of sending a voice message notification to the user.
    This involves creating an RTCP packet if MCX signaling is enabled, and sending the packet or JSON data over a network.
     */
    public void sendVoiceMessage(String broadcastSourceNumber, String broadcastType, final String user, String broadcastSessionId, String messageFile) {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.USER_SEND_VOICE_MESSAGE, this.conferenceId, this.participantId);

            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                // broadcastType takes the VIPs slot, broadcastSessionId the session slot and
                // broadcastType@broadcastSourceNumber the group slot; for example type VOICE from
                // 200 gives VOICE@200.
                RTCPPacket joinSessionRequestResponse = new RTCPPacket(MCX_MCPC.broadcastConnect, MCX_PACKET_TYPE.mcpc, this.getSSRC(), 1,
                        user,
                        broadcastType,
                        'B',
                        "fAValues",
                        0,
                        10,
                        0,
                        5,
                        3,
                        4,
                        "queuedUsersValues",
                        1,
                        10,
                        "queuedUsersIDValues",
                        12,
                        3,
                        6,
                        user,
                        1,
                        100,
                        0,
                        broadcastSessionId,
                        broadcastType+"@"+broadcastSourceNumber, 0, "Warning field"
                        , 1, broadcastSourceNumber, "PckMessageKey", 1, "temporaryId", broadcastSourceNumber);
                sendPacket(joinSessionRequestResponse);
            } else {
                // The JSON form passes broadcastType and the source number, with messageFile set
                // as the message subtype.
                PTTData pttData = new PTTData("broadcast-voice-message", broadcastType, broadcastSourceNumber);
                pttData.setMessageSubType(messageFile);
                sendJSONPacket(pttData);
            }
        }
    }

    /*
    This code is part of the userModel class.
    the healthUpdate method in the userModel class handles a received health update.
    With MCX signaling enabled it only logs the event; otherwise it sends a health update acknowledgement as JSON data.
     */
    public void healthUpdate() {
        synchronized (updateControlLock) {
            logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.HEALTH_UPDATE_RECEIVED, this.conferenceId, this.participantId);

            // Only the JSON path answers; under MCX signaling the update is logged a second time
            // and no reply is sent.
            if (Boolean.TRUE.equals(Constants.ENABLE_MCX_SIGNALING)) {
                logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.HEALTH_UPDATE_RECEIVED, this.conferenceId, this.participantId);
            } else {
                PTTData pttData = new PTTData("health-update-ack", "");
                sendJSONPacket(pttData);
            }
        }
    }

    /**
     * Called only from inside updateControlLock, so the endpoint fields it reads cannot change
     * mid-send; an IOException is logged and not rethrown, so callers cannot tell a failed send
     * from a good one.
     */
    private void sendPacket(RTCPPacket packetToSend) {
        try {
            // A null connectionInterface is passed to the helper as 0.
            MCXHelper.sendRTCPPacket(packetToSend,
                    this.connectedIpAddress,
                    this.connectionPort,
                    this.participantId,
                    this.connectedMode,
                    this.connectionInterface==null?0:this.connectionInterface);

        } catch (IOException e) {
            logger.error("Error sending RTCPPacket",e);
        }
    }

    /**
     * Stamps the message with the current epoch milliseconds, this participant as user name, the
     * current conference as active group and the stored destination, so callers fill in only the
     * event fields.
     */
    private void sendJSONPacket(PTTData pttData) {
        try {
            pttData.setTimestamp(Instant.now().toEpochMilli());
            pttData.setUserName(this.participantId);
            pttData.setActiveGroup(this.conferenceId);
            pttData.setDestinationIP(this.connectedIpAddress);
            pttData.setDestinationPort(this.connectionPort);
            // Only an exact, case-sensitive WS mode goes over the web socket; every other mode,
            // including the empty default, goes through MCXHelper.sendJSONPacket. A null mode
            // throws inside the try and is logged, so nothing is sent.
            if(this.connectedMode.equals("WS")) {
                logger.info("Sending JSON packet over Web Socket to user : {} => {}", pttData.getUserName(), pttData);
                MCXHelper.sendJSONPacketOverWebSocket(pttData,
                        this.connectedIpAddress,
                        this.connectionPort,
                        this.participantId,
                        this.connectedMode,
                        this.connectionInterface==null?0:this.connectionInterface);
            }
            else {
                logger.info("Sending JSON packet over RTCP to user : {} => {}", pttData.getUserName(), pttData);
                MCXHelper.sendJSONPacket(pttData,
                        this.connectedIpAddress,
                        this.connectionPort,
                        this.participantId,
                        this.connectedMode,
                        this.connectionInterface==null?0:this.connectionInterface);
            }
        } catch (Exception e) {
            // Any exception, not only IOException, is logged and swallowed here, so the caller
            // continues as if the send succeeded.
            logger.error("Error sending JSONPacket",e);
        }
    }

     /**
      * Derives a per-packet SSRC from milliseconds since local midnight, in the range 0 to
      * 86,399,999, which fits an int, so the cast never overflows; for example 01:00:00.250 gives
      * 3,600,250.
      */
     private int getSSRC() {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startOfDay = now.toLocalDate().atStartOfDay();
        long millisSinceStartOfDay = Duration.between(startOfDay, now).toMillis();
        // Packets built in the same millisecond share a value, and the count restarts at zero each
        // midnight.
        return (int) millisSinceStartOfDay;
    }

}
