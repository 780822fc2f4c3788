/*
 * Holds the decoded fields of one MCPTT message as a flat, mutable bean, with Lombok generating
 * getters, setters and a toString that prints every field. Nested models start as empty instances,
 * while scalar fields hold whatever a caller last set.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MCPTTData {

    /**
     * Nested models start as empty instances rather than null, so a caller can fill one straight
     * through its getter, such as getQueueInfo().setQueuePositionInfo(3), without building it
     * first; a setter can still replace it with null.
     */
    private CommonHeader commonHeader = new CommonHeader();
    /**
     * Unset int fields read as 0, so a field never assigned looks the same as one explicitly set
     * to zero.
     */
    private int packetLength;
    private String appName;
    private String requestType;
    private int ssrc;
    private int floorPriority;
    private int duration;
    private RejectCauseModel rejectCause = new RejectCauseModel();
    private QueueInfoModel queueInfo = new QueueInfoModel();
    private String grantedPartyIdentity;
    private int permissionFloorRequest;
    private String userID;
    private int queueSize;
    private int messageSequence;
    private String queueUserIDValue;
    private int sourceIdValue;
    private TrackInfoModel trackInfo = new TrackInfoModel();
    private int messageType;
    private int floorIndicatorValue;
    private int ssrcOfGrantedParticipant;
    private int spareByte;
    private String grantedUserValue;
    private ListOfSSRCModel listOfSSRCValue = new ListOfSSRCModel();
    private String functionalAlias;
    private String listOfFAsValue;
    private LocationModel location = new LocationModel();
    private ListOfLocationModel listOfLocation = new ListOfLocationModel();
    private int queuedFloorRequestPurpose;
    private ListOfQueuedUsersModel listOfQueuedUsers = new ListOfQueuedUsersModel();
    private int queuedFloorRequestResult;
    private int mediaFlowControlIndicator;
    private int controlChannelValue;
    private String mcpttSessionURIStr;
    private String warningTextStr;
    private String mcpttGroupURIStr;
    private int answerState;
    private String mcpttInvitingStr;
    private int reasonCodeValue;
    private String pckMessageStr;
    private int ipVersion;
    private String tmgiStr;
    private String mcpttGroupSipURIStr;
    private int monitoringState;
    private int mcpcSessionType;
    private int transmissionPriority;
    private int transmissionPermissionRequest;
    private int transmissionIndicatorValue;
    private int result;
    private String messageName;
    private int overRidingID;
    private int overRiddenID;
    private int receptionPriority;
    private int mcVideoGroupIdentity;

    private String messageNameValue;
    private String customData;
    /**
     * Typed as Object, so readers must cast it, and the generated toString prints it through its
     * own toString.
     */
    private Object data;



}
