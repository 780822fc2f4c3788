package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class RTCPPacket {

	// RTCP Packet Information
	private int subType;
	private String appName;
	private int ssrcValue;
	private int floorValue;
	
	// SDES PACKET Variables
	private String userIdStrData;
	private String participantTypeValue;
	
	// GENERAL PACKET Variables
	private char floorIndicatorBit;
	
	// FLOOR GRANT , TAKEN , DENY Variables
	private String functionalAliasValue; // Functional Alias
	private int locationType;
	private int durationValue; // Duration (FLOOR TAKEN)
	private int rejectCauseValue;

	// FLOOR IDLE Variables
	private int ssrcIdValue;

	// FLOOR QUEUE POSITION INFO Variables
	private int queueSizeValue;
	private int queuedSsrcValue;
	private String queuedUsersValue;
	private int queuePositionInfo;
	private int queuePositionLevel;
	private String queueUserIDValue;
	
	// FLOOR ACK Variables
	private int sourceIdValue;
	private int messageType;
	private int messageSequenceValue;
	private String grantedPartyIdentityStr;
	
	// FLOOR REQUEST, REQUEST IDLE, QUEUE POS REQUEST, QUEUE POS INFO Variables
	private int permissionRequestFloorValue;
	
	// FLOOR RELEASE Variables
	private int ssrcGrantedValue;// SSRC of the Floor Grantee
	
	private int locationValue;
	
	// FLOOR SIP Variables
	private String mcpttSessionIDStr;
	private String mcpttGroupIDStr;
	private int mediaControlChannelValue;
	private String warningText;
	
	// FLOOR ANSWER Variables
	private int answerState;
	private String invitingMcpttUserID;

	
	/**
	 * Copies each parameter straight into its same-named field, with no checks or defaults. Many
	 * neighbouring parameters share a type, either int or String. Two swapped arguments, for
	 * example ssrcValue and floorValue, therefore compile without error and store the wrong
	 * values, so callers must follow this exact order. The last four parameters fill the fields
	 * declared after this constructor.
	 */
	public RTCPPacket(int subType, String appName, int ssrcValue, int floorValue, String userIdStrData, String participantTypeValue, char floorIndicatorBit, String functionalAliasValue, int locationType, int durationValue, int rejectCauseValue, int ssrcIdValue, int queueSizeValue, int queuedSsrcValue, String queuedUsersValue, int queuePositionInfo, int queuePositionLevel, String queueUserIDValue, int sourceIdValue, int messageType, int messageSequenceValue, String grantedPartyIdentityStr, int permissionRequestFloorValue, int ssrcGrantedValue, int locationValue, String mcpttSessionIDStr, String mcpttGroupIDStr, int mediaControlChannelValue, String warningText, int answerState, String invitingMcpttUserID, String pckIMessageKey ,int reasonCodeValue, String tmgiStrValue, String mcpttGroupSipURIStrValue) {
		super();
		this.subType = subType;
		this.appName = appName;
		this.ssrcValue = ssrcValue;
		this.floorValue = floorValue;
		this.userIdStrData = userIdStrData;
		this.participantTypeValue = participantTypeValue;
		this.floorIndicatorBit = floorIndicatorBit;
		this.functionalAliasValue = functionalAliasValue;
		this.locationType = locationType;
		this.durationValue = durationValue;
		this.rejectCauseValue = rejectCauseValue;
		this.ssrcIdValue = ssrcIdValue;
		this.queueSizeValue = queueSizeValue;
		this.queuedSsrcValue = queuedSsrcValue;
		this.queuedUsersValue = queuedUsersValue;
		this.queuePositionInfo = queuePositionInfo;
		this.queuePositionLevel = queuePositionLevel;
		this.queueUserIDValue = queueUserIDValue;
		this.sourceIdValue = sourceIdValue;
		this.messageType = messageType;
		this.messageSequenceValue = messageSequenceValue;
		this.grantedPartyIdentityStr = grantedPartyIdentityStr;
		this.permissionRequestFloorValue = permissionRequestFloorValue;
		this.ssrcGrantedValue = ssrcGrantedValue;
		this.locationValue = locationValue;
		this.mcpttSessionIDStr = mcpttSessionIDStr;
		this.mcpttGroupIDStr = mcpttGroupIDStr;
		this.mediaControlChannelValue = mediaControlChannelValue;
		this.warningText = warningText;
		this.answerState = answerState;
		this.invitingMcpttUserID = invitingMcpttUserID;
		this.pckIMessageKey = pckIMessageKey;
		this.reasonCodeValue= reasonCodeValue;
		this.tmgiStrValue = tmgiStrValue;
		this.mcpttGroupSipURIStrValue = mcpttGroupSipURIStrValue;
	}


	/**
	 * These fields sit below the constructor, but placement has no effect in Java. Lombok still
	 * gives them getters and setters and includes them in toString.
	 */
	private String pckIMessageKey;
	private int reasonCodeValue;
	private String tmgiStrValue;
	private String mcpttGroupSipURIStrValue;
	
	
}
