/*
 * Builds outgoing control messages from received packet models and delivers them either as JSON
 * over the websocket messaging template or as bytes in a UDP datagram. sendRTCPPacket picks the
 * path by mode: "tel" only logs, "http" pushes the whole RTCPPacket as JSON to a per-user topic,
 * and any other mode dispatches on the packet's app name and subtype to one message class whose
 * send method encodes the bytes. Encoded bytes go to the given host and port through the
 * communication service held in Constants, along with the connection interface. The two PTTData
 * methods stamp the payload with time, user and destination, then send it as UDP bytes or as a
 * websocket string. Failures inside each method's try block are logged, not rethrown.
 */
package com.welrozo.ppdrconference.helper;

import com.welrozo.ppdrconference.helper.Constants.MCX_MCPC;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCPT;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV0;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV1;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV2;
import com.welrozo.ppdrconference.helper.Constants.MCX_PACKET_TYPE;
import com.welrozo.ppdrconference.mcx.Heartbeat;
import com.welrozo.ppdrconference.mcx.HeartbeatOk;
import com.welrozo.ppdrconference.mcx.MBMSMapBearer;
import com.welrozo.ppdrconference.mcx.MBMSUnMapBearer;
import com.welrozo.ppdrconference.mcx.MCMCAppPagingMessage;
import com.welrozo.ppdrconference.mcx.MCPCAck;
import com.welrozo.ppdrconference.mcx.MCPCBroadcastConnect;
import com.welrozo.ppdrconference.mcx.MCPCBroadcastTextMessage;
import com.welrozo.ppdrconference.mcx.MCPCConnect;
import com.welrozo.ppdrconference.mcx.MCPCDisConnect;
import com.welrozo.ppdrconference.mcx.McptFloorAck;
import com.welrozo.ppdrconference.mcx.McptFloorDeny;
import com.welrozo.ppdrconference.mcx.McptFloorGranted;
import com.welrozo.ppdrconference.mcx.McptFloorIdle;
import com.welrozo.ppdrconference.mcx.McptFloorQueuePositionInfo;
import com.welrozo.ppdrconference.mcx.McptFloorQueuePositionRequest;
import com.welrozo.ppdrconference.mcx.McptFloorRelease;
import com.welrozo.ppdrconference.mcx.McptFloorReleaseMultiTalker;
import com.welrozo.ppdrconference.mcx.McptFloorRequest;
import com.welrozo.ppdrconference.mcx.McptFloorRevoke;
import com.welrozo.ppdrconference.mcx.McptFloorTaken;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionArbitrationTaken;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionControlAck;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionGranted;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionRejected;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionRelease;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionRequest;
import com.welrozo.ppdrconference.model.PTTData;
import com.welrozo.ppdrconference.model.RTCPPacket;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.ws.MessagingHelper;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.time.Instant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static methods and no state; each call creates its own ObjectMapper, so calls share
 * no serializer settings.
 */
public class MCXHelper {

	private static final Logger logger = LogManager.getLogger(MCXHelper.class);
	/**
	 * Returns the RequestResponse created at entry, with code 0 and null fields, whatever path is
	 * taken, so callers cannot learn from it whether anything was sent. packetReceived must not be
	 * null, because its getters run before the try block; ipAddress and portNumber are used only
	 * on the binary path.
	 */
	public static RequestResponse sendRTCPPacket(RTCPPacket packetReceived, String ipAddress, Integer portNumber, String participantNo, String mode, Integer connectionInterface) throws IOException {
		RequestResponse returnValue = new RequestResponse(0,null,null,null,null,null);
		logger.debug("Packet Received in RTCP Server Service for trans mission : {} {} {}", packetReceived, ipAddress, portNumber);

		logger.debug("userName:{}", packetReceived.getUserIdStrData());
		// Every field is copied into a local up front, whichever message is chosen later, and each
		// builder below takes its arguments from these locals rather than from the packet.
		int ssrc = packetReceived.getSsrcValue();
		int floorVal = packetReceived.getFloorValue();
		String userString = packetReceived.getUserIdStrData();
		String participantVal = packetReceived.getParticipantTypeValue();
		String functionalAliStr = packetReceived.getFunctionalAliasValue();
		char floorIndBit = packetReceived.getFloorIndicatorBit();
		int locationType = packetReceived.getLocationType();
		int durationVal = packetReceived.getDurationValue();
		int rejectCauseVal = packetReceived.getRejectCauseValue();
		int ssrcIDVal = packetReceived.getSsrcIdValue();
		int queueSizeVal = packetReceived.getQueueSizeValue();
		int queuedSsrcVal = packetReceived.getQueuedSsrcValue();
		String queuedUsersVal = packetReceived.getQueuedUsersValue();
		int queuePositionInfo = packetReceived.getQueuePositionInfo();
		int queuePositionLevel = packetReceived.getQueuePositionLevel();
		int messageSequenceVal = packetReceived.getMessageSequenceValue();
		int ssrcGrantedVal = packetReceived.getSsrcGrantedValue();
		int locationVal = packetReceived.getLocationValue();
		String grantedPartyIdentityStr = packetReceived.getGrantedPartyIdentityStr();
		int permissionRequestFloorValue = packetReceived.getPermissionRequestFloorValue();
		int messageTypeVal = packetReceived.getMessageType();
		int sourceIdVal = packetReceived.getSourceIdValue();
		String mcpttSessionIDStr = packetReceived.getMcpttSessionIDStr();
		String mcpttGroupIDStr = packetReceived.getMcpttGroupIDStr();
		int mediaControlChannelValue = packetReceived.getMediaControlChannelValue();
		String warningText = packetReceived.getWarningText();
		int answerState = packetReceived.getAnswerState();
		// The user id string feeds invitingMcpttUserName as well as userString, while the inviting
		// user id getter feeds pckIMessageKey; both become the last two arguments of the three
		// mcpc connect-style builders.
		String invitingMcpttUserName = packetReceived.getUserIdStrData();
		String pckIMessageKey = packetReceived.getInvitingMcpttUserID();
		int reasonCodeValue = packetReceived.getReasonCodeValue();
		String tmgiStrValue = packetReceived.getTmgiStrValue();
		String mcpttGroupSipURIStrValue = packetReceived.getMcpttGroupSipURIStrValue();
		// Stays null when the mode is not binary or when no app name and subtype pair matches, and
		// in that case the datagram send below is skipped.
		byte[] dataToSend = null;
		int subType = packetReceived.getSubType();
		try {
			// Mapping null to an empty string lets the equals checks run without throwing, and it
			// sends a null mode down the binary path.
			if(mode == null)
				mode = "";
			if(mode.equals("tel")){
				// Nothing is built or sent in this mode; the default response is returned.
				logger.debug("TEL mode is not supported");
			}else if(mode.equals("http")){
				ObjectMapper mapper = new ObjectMapper();
				String currentUser = participantNo;
				// The whole packet object is serialized, not the locals above, and the address and
				// port are not used; for participantNo "42" the topic is
				// "/app/v2/messaging/topic/user-42".
				String notificationToSend = mapper.writeValueAsString(packetReceived);
				logger.debug("Send Response Websocket to  {} : {}", currentUser, notificationToSend);
				MessagingHelper.getMessagingTemplate().convertAndSend(String.format("/app/v2/messaging/topic/user-%s", currentUser), notificationToSend);
			}
			else {
				// Because equals is called on the constant, a null app name matches no branch and
				// ends in the final else instead of throwing.
				if (MCX_PACKET_TYPE.mcpt.equals(packetReceived.getAppName())) {
					// Each case creates a fresh builder and passes only the fields that message
					// carries, so argument lists differ from case to case; an unmatched subtype
					// only logs.
					switch (subType) {
						case MCX_MCPT.floorRequest:
							McptFloorRequest mcptFloorRequest = new McptFloorRequest();
							dataToSend = mcptFloorRequest.send(ssrc, floorVal, userString, participantVal, floorIndBit, functionalAliStr, locationVal);
							break;
						case MCX_MCPT.floorGranted:
							McptFloorGranted mcptFloorGranted = new McptFloorGranted();
							dataToSend = mcptFloorGranted.send(ssrc, durationVal, ssrcIDVal, floorVal, userString, queueSizeVal, queuedSsrcVal, queuedUsersVal, queuePositionInfo, queuePositionLevel, participantVal, floorIndBit);
							break;
						case MCX_MCPT.floorTaken:
							McptFloorTaken mcptFloorTaken = new McptFloorTaken();
							dataToSend = mcptFloorTaken.send(ssrc, grantedPartyIdentityStr, permissionRequestFloorValue, messageSequenceVal, floorIndBit, ssrcGrantedVal, functionalAliStr, locationType);
							break;
						case MCX_MCPT.floorDeny:
							McptFloorDeny mcptFloorDeny = new McptFloorDeny();
							dataToSend = mcptFloorDeny.send(ssrc, rejectCauseVal, userString, participantVal, floorIndBit);
							break;
						case MCX_MCPT.floorRelease:
							McptFloorRelease mcptFloorRelease = new McptFloorRelease();
							dataToSend = mcptFloorRelease.send(ssrc, userString, participantVal, floorIndBit);
							break;
						case MCX_MCPT.floorIdle:
							McptFloorIdle mcptFloorIdle = new McptFloorIdle();
							dataToSend = mcptFloorIdle.send(ssrc, messageTypeVal, participantVal, floorIndBit);
							break;
						case MCX_MCPT.floorRevoke:
							McptFloorRevoke mcptFloorRevoke = new McptFloorRevoke();
							dataToSend = mcptFloorRevoke.send(ssrc, rejectCauseVal, participantVal, floorIndBit);
							break;
						case MCX_MCPT.floorQueuePositionRequest:
							McptFloorQueuePositionRequest mcptFloorQueuePositionRequest = new McptFloorQueuePositionRequest();
							dataToSend = mcptFloorQueuePositionRequest.send(ssrc, userString, participantVal);
							break;
						case MCX_MCPT.floorQueuePositionInfo:
							McptFloorQueuePositionInfo mcptFloorQueuePositionInfo = new McptFloorQueuePositionInfo();
							dataToSend = mcptFloorQueuePositionInfo.send(ssrc, userString, floorVal, queuedUsersVal, queuePositionInfo, queuePositionLevel, participantVal, floorIndBit);
							break;
						case MCX_MCPT.floorAck:
							McptFloorAck mcptFloorAck = new McptFloorAck();
							dataToSend = mcptFloorAck.send(ssrc, messageTypeVal, sourceIdVal, participantVal, locationVal);
							break;
						case MCX_MCPT.floorReleaseMultiTalker:
							McptFloorReleaseMultiTalker mcptFloorReleaseMultiTalker = new McptFloorReleaseMultiTalker();
							dataToSend = mcptFloorReleaseMultiTalker.send(ssrc, userString, participantVal, floorIndBit);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else if (MCX_PACKET_TYPE.mcpc.equals(packetReceived.getAppName())) {
					switch (subType) {
						case MCX_MCPC.conferenceConnect:
							MCPCConnect mcpcConnect = new MCPCConnect();
							dataToSend = mcpcConnect.send(ssrc, mcpttSessionIDStr, mcpttGroupIDStr, mediaControlChannelValue, warningText, answerState, invitingMcpttUserName, pckIMessageKey);
							logger.debug("MCPC connect packet value:{}", dataToSend);
							break;
						case MCX_MCPC.conferenceDisconnect:
							MCPCDisConnect mcpcDisConnect = new MCPCDisConnect();
							dataToSend = mcpcDisConnect.send(ssrc, mcpttSessionIDStr);
							break;
						case MCX_MCPC.conferenceAck:
							MCPCAck mcpcAck = new MCPCAck();
							dataToSend = mcpcAck.send(ssrc, reasonCodeValue);
							break;
						case MCX_MCPC.broadcastConnect:
							MCPCBroadcastConnect mcpcBroadcastConnect = new MCPCBroadcastConnect();
							dataToSend = mcpcBroadcastConnect.send(ssrc, mcpttSessionIDStr, mcpttGroupIDStr, mediaControlChannelValue, warningText, answerState, invitingMcpttUserName, pckIMessageKey);
							logger.debug("MCPC broadcast connect packet value:{}", dataToSend);
							break;
						case MCX_MCPC.broadcastTextMessage:
							MCPCBroadcastTextMessage mcpcBroadcastTextMessage = new MCPCBroadcastTextMessage();
							dataToSend = mcpcBroadcastTextMessage.send(ssrc, mcpttSessionIDStr, mcpttGroupIDStr, mediaControlChannelValue, warningText, answerState, invitingMcpttUserName, pckIMessageKey);
							logger.debug("MCPC broadcast connect packet value:{}", dataToSend);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else if (MCX_PACKET_TYPE.mcmc.equals(packetReceived.getAppName())) {
					switch (subType) {
						// Subtypes here are the literals 0, 1 and 2 rather than named constants.
						case 0:
							MBMSMapBearer mapBearer = new MBMSMapBearer();
							// The last argument is fixed at 1 and does not come from the packet.
							dataToSend = mapBearer.send(ssrc, mcpttGroupIDStr, tmgiStrValue, 1);
							break;
						case 1:
							MBMSUnMapBearer mbmsUnMapBearer = new MBMSUnMapBearer();
							// Unmapping and paging take the group SIP URI, whereas mapping takes
							// the group id and the TMGI string.
							dataToSend = mbmsUnMapBearer.send(ssrc, mcpttGroupSipURIStrValue);
							break;
						case 2:
							MCMCAppPagingMessage mcmcAppPagingMessage = new MCMCAppPagingMessage();
							dataToSend = mcmcAppPagingMessage.send(ssrc, mcpttGroupSipURIStrValue);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else if (MCX_PACKET_TYPE.mcv0.equals(packetReceived.getAppName())) {
					// The three video app names split the messages: mcv0 builds requests and
					// releases, mcv1 builds grants, rejections and taken notices, and mcv2 builds
					// only the control acknowledgement.
					switch (subType) {
						case MCX_MCV0.transmissionRequest:
							TransmissionRequest transmissionRequest = new TransmissionRequest();
							dataToSend = transmissionRequest.send(ssrc, floorVal, userString, floorIndBit);
							break;
						case MCX_MCV0.transmissionRelease:
							TransmissionRelease transmissionRelease = new TransmissionRelease();
							dataToSend = transmissionRelease.send(ssrc, userString, floorIndBit);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else if (MCX_PACKET_TYPE.mcv1.equals(packetReceived.getAppName())) {
					switch (subType) {
						case MCX_MCV1.transmissionGranted:
							TransmissionGranted transmissionGranted = new TransmissionGranted();
							dataToSend = transmissionGranted.send(ssrc, durationVal, ssrcIDVal, floorVal, userString, queueSizeVal, queuedSsrcVal, queuedUsersVal, queuePositionInfo, queuePositionLevel, floorIndBit);
							break;
						case MCX_MCV1.transmissionRejected:
							TransmissionRejected transmissionRejected = new TransmissionRejected();
							dataToSend = transmissionRejected.send(ssrc, rejectCauseVal, userString, floorIndBit);
							break;
						case MCX_MCV1.transmissionArbitrationTaken:
							TransmissionArbitrationTaken transmissionArbitrationTaken = new TransmissionArbitrationTaken();
							dataToSend = transmissionArbitrationTaken.send(ssrc, grantedPartyIdentityStr, permissionRequestFloorValue, messageSequenceVal, floorIndBit, ssrcGrantedVal);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else if (MCX_PACKET_TYPE.mcv2.equals(packetReceived.getAppName())) {
					switch (subType) {
						case MCX_MCV2.transmissionControlAck:
							TransmissionControlAck transmissionControlAck = new TransmissionControlAck();
							dataToSend = transmissionControlAck.send(ssrc, sourceIdVal, messageTypeVal);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else if (MCX_PACKET_TYPE.aliv.equals(packetReceived.getAppName())) {
					switch (subType) {
						case 0:
							// Heartbeats are built from the user id string alone, with no SSRC.
							Heartbeat heartbeat = new Heartbeat();
							dataToSend = heartbeat.send(userString);
							break;
						case 1:
							HeartbeatOk heartbeatOk = new HeartbeatOk();
							dataToSend = heartbeatOk.send(userString);
							break;
						default:
							logger.debug("Received SubType is invalid: {}", subType);
							break;
					}
				} else {
					logger.debug("Received appName is invalid: {}", packetReceived.getAppName());
				}
				//send the dataToSend
				if (dataToSend != null) {
					logger.debug("Data to Send: {}",dataToSend);
					DatagramPacket sendPacket;
					try {
						// InetAddress.getByName accepts a host name or a literal address; a lookup
						// failure is an UnknownHostException, which is an IOException, so the
						// inner catch logs it and the method still returns normally.
						sendPacket = new DatagramPacket(dataToSend, dataToSend.length, InetAddress.getByName(ipAddress), portNumber);
						// The datagram and the connection interface are handed unchanged to the
						// service held in Constants, which performs the actual send.
						Constants.rtcpCommunicationService.get().sendPacket(sendPacket, connectionInterface);
					} catch (IOException e) {
						logger.error("Unable to send packet",e);
					}
				}
			}
		} catch (Exception e){
			// Catches anything else thrown after the field reads, such as a serialization or
			// builder failure, so the caller always receives the response object.
			logger.error("Error in sending packet",e);
		}
		return returnValue;
	}
	/**
	 * Sends the PTTData as UTF-8 JSON bytes in one datagram, with the timestamp in epoch
	 * milliseconds. The passed object is changed in place, so the caller sees the new timestamp,
	 * user name and destination; mode is not used.
	 */
	public static void sendJSONPacket(PTTData pttData, String ipAddress, Integer portNumber, String participantNo, String mode, Integer connectionInterface)  {
		try {
			pttData.setTimestamp(Instant.now().toEpochMilli());
			pttData.setUserName(participantNo);
			pttData.setDestinationIP(ipAddress);
			pttData.setDestinationPort(portNumber);
			ObjectMapper mapper = new ObjectMapper();

			byte[] data = mapper.writeValueAsBytes(pttData);
			if (data != null) {
				logger.debug("Data to Send: {}", data);
				// As in sendRTCPPacket, lookup and send errors are logged by the catch below and
				// nothing is reported back to the caller.
				DatagramPacket sendPacket = new DatagramPacket(data, data.length, InetAddress.getByName(ipAddress), portNumber);
				Constants.rtcpCommunicationService.get().sendPacket(sendPacket, connectionInterface);
			}
		} catch (Exception e) {
				logger.error("Error in sending packet",e);
		}
	}
	/**
	 * Publishes the same stamped PTTData as a JSON string on a websocket topic instead of in a
	 * datagram; ipAddress and portNumber end up only inside the payload, and mode and
	 * connectionInterface are not used.
	 */
	public static void sendJSONPacketOverWebSocket(PTTData pttData, String ipAddress, Integer portNumber, String participantNo, String mode, Integer connectionInterface)  {
		try {
			pttData.setTimestamp(Instant.now().toEpochMilli());
			pttData.setUserName(participantNo);
			pttData.setDestinationIP(ipAddress);
			pttData.setDestinationPort(portNumber);
			ObjectMapper mapper = new ObjectMapper();
			String notificationToSend = mapper.writeValueAsString(pttData);
			if (notificationToSend != null) {
				// No separator follows "mcx", so participantNo "42" gives
				// "/app/v2/messaging/topic/mcx42", unlike the "user-" topic in sendRTCPPacket.
				String destinationTopic = String.format("/app/v2/messaging/topic/mcx%s", participantNo);
				// Without a template the message is dropped after a debug log rather than raising
				// an exception.
				if(MessagingHelper.getMessagingTemplate() == null){
					logger.debug("SimpMessagingTemplate is null in sendJSONPacketOverWebSocket");
				}else{
					logger.debug("Send Response Websocket of JSON Packet to  {} : at Topic : {}, JSON : {}", participantNo, destinationTopic, notificationToSend);
					MessagingHelper.getMessagingTemplate().convertAndSend(destinationTopic, notificationToSend);
				}
			}
		} catch (Exception e) {
			logger.error("Error in sending packet",e);
		}
	}
}
