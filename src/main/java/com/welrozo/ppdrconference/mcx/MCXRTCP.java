/*
 * Decodes one received RTCP packet, held as a byte array, into an MCPTTData object. The byte-array
 * constructor stores the packet. getData reads the fixed twelve-byte header through the private
 * update methods: the first byte, the 16-bit length, the SSRC and the four-character application
 * name. It then picks a parser by that name and walks the type-length-value attributes that
 * follow, writing each recognised value into mcpttData. All these methods share rawDataReceived
 * and mcpttData, so the array must be supplied before getData runs. isValidMCPTT stands apart and
 * inspects whatever array it is given.
 */
package com.welrozo.ppdrconference.mcx;

import com.welrozo.ppdrconference.helper.Constants.MCX_MCPC;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCPT;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV0;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV1;
import com.welrozo.ppdrconference.helper.Constants.MCX_MCV2;
import com.welrozo.ppdrconference.helper.Constants.MCX_PACKET_TYPE;
import com.welrozo.ppdrconference.model.CommonHeader;
import com.welrozo.ppdrconference.model.MCPTTData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps one raw packet and the MCPTTData it is decoded into. No lock is taken, and each getData
 * call writes into the same mcpttData and receivedAPPName fields.
 */
public class MCXRTCP {

	private static final Logger logger = LogManager.getLogger(MCXRTCP.class);

	/**
	 * The packet every private update method and getData reads by absolute index. Only the
	 * byte-array constructor sets it. With the no-arg constructor it stays null, and getData then
	 * throws NullPointerException at its first read.
	 */
	byte[] rawDataReceived;
	Boolean rawData;
	/**
	 * Set from bytes 8 to 11 by updateAPPName. It is compared with the MCX_PACKET_TYPE strings
	 * both in updateHeaderValue and in getData to choose which decoding branch runs.
	 */
	String receivedAPPName;

	/**
	 * MCPT RTCP Information like name,length,MCPTT, etc..,
	 */
	public MCPTTData mcpttData = new MCPTTData();

	/**
	 * Constructor For Raw Data Packet
	 * 
	 * @param dataReceived
	 */
	public MCXRTCP(byte[] dataReceived) {

		// Keeps the caller's array reference rather than a copy, so changes the caller makes
		// before getData runs are seen by the decoder.
		rawDataReceived = dataReceived;
		rawData = true;
	}

	/**
	 * Leaves rawDataReceived null, so an instance built this way can only use isValidMCPTT, which
	 * takes its own array.
	 */
	public MCXRTCP() {

	}

	/**
	 * Via Rxed Packet RTP will get confirmed valid or Invalid
	 * 
	 * @param packetData
	 * @return true when the payload type is 204
	 */
	public Boolean isValidMCPTT(byte[] packetData) {

		// Byte 1 is read unsigned because 204 does not fit in a signed byte; unmasked, 0xCC would
		// read as -52 and never match. 204 is the RTCP application-defined payload type. An array
		// shorter than two bytes throws ArrayIndexOutOfBoundsException.
		int payloadType = packetData[1] & 0xff;
		return payloadType == 204;
	}

	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ************************************************************************
	 * ****************Update Header Value and RequestType name**************
	 * ************************************************************************
	 * ************************************************************************
	 * ************************************************************************
	 */

	private void updateHeaderValue() {
		// Byte 0 packs three fields: version in the top two bits, the padding flag in the next bit
		// and a five-bit subtype (0 to 31) in the low bits.
		byte headerByte = rawDataReceived[0];
		CommonHeader commonHeaderData = mcpttData.getCommonHeader();

		// The masks undo sign extension of the negative byte. For 0x81, which is -127 as a byte,
		// -127 >> 6 is -2, and -2 & 0x03 gives version 2. Likewise -127 >> 5 is -4, and -4 & 0x01
		// gives padding 0.
		commonHeaderData.setRtcpVersionByte(((headerByte >> 6) & 0x03));
		commonHeaderData.setPaddingByte(((headerByte >> 5) & 0x01));
		// Continuing the 0x81 example, 0x81 & 0x1F leaves subtype 1. This subtype, not the RTCP
		// payload type, is what every switch below keys on.
		commonHeaderData.setPacketType((headerByte & 0x1F));

		/**
		 * packet types
		 */
		receivedAPPName = updateAPPName();
		// The request-type label depends on both the application name and the subtype. Only the
		// five names tested in this chain set a label. For any other name, or any subtype without
		// a case, requestType keeps whatever value mcpttData already held.
		if (MCX_PACKET_TYPE.mcpt.equals(receivedAPPName)) {
			
			// The literal labels 11 and 14 sit beside the MCX_MCPT constants. They must differ
			// from every constant label in this switch, or the switch would not compile.
			switch (commonHeaderData.getPacketType()) {
			case MCX_MCPT.floorRequest:
				mcpttData.setRequestType("Floor request");
				break;
			case MCX_MCPT.floorGranted:
				mcpttData.setRequestType("Floor granted");
				break;
			case MCX_MCPT.floorTaken:
				mcpttData.setRequestType("Floor taken");
				break;
			case MCX_MCPT.floorDeny:
				mcpttData.setRequestType("Floor deny");
				break;
			case MCX_MCPT.floorRelease:
				mcpttData.setRequestType("Floor release");
				break;
			case MCX_MCPT.floorIdle:
				mcpttData.setRequestType("Floor Idle");
				break;
			case MCX_MCPT.floorRevoke:
				mcpttData.setRequestType("Floor revoke");
				break;
			case MCX_MCPT.floorQueuePositionRequest:
				mcpttData.setRequestType("Floor queue Position Request");
				break;
			case MCX_MCPT.floorQueuePositionInfo:
				mcpttData.setRequestType("Floor queue Position Info");
				break;
			case MCX_MCPT.floorAck:
				mcpttData.setRequestType("Floor Ack");
				break;
			case 11:
				mcpttData.setRequestType("unicast Media Flow control");
				break;
			case 14:
				mcpttData.setRequestType("Queue Floor Request");
				break;
			case MCX_MCPT.floorReleaseMultiTalker:
				mcpttData.setRequestType("Floor Release MultiTalker");
				break;
			default:
				logger.debug("Unknown packet type");
				break;

			}
		} else if (MCX_PACKET_TYPE.mcpc.equals(receivedAPPName)) 
		{
			// Subtypes are reused across application names: the same five-bit value maps to
			// different labels under mcpc, mcv0, mcv1, mcv2 and aliv.
			switch (commonHeaderData.getPacketType()) {
			case MCX_MCPC.conferenceConnect:
				mcpttData.setRequestType("MCPC Connect");
				break;
			case MCX_MCPC.conferenceDisconnect:
				mcpttData.setRequestType("MCPC Disconnect");
				break;
			case MCX_MCPC.conferenceAck:
				mcpttData.setRequestType("MCPC Ack");
				break;

			case MCX_MCPC.broadcastConnect:
				mcpttData.setRequestType("Broadcast Invite");
				break;

			default:
				logger.debug("Unknown Sub type");
				break;

			}
		}else if (MCX_PACKET_TYPE.mcv0.equals(receivedAPPName)) 
		{
			switch (commonHeaderData.getPacketType()) {
			case MCX_MCV0.transmissionRequest:
				mcpttData.setRequestType("Transmission Request");
				break;
			// Subtype 1 under mcv0 is labelled as an unknown transmission packet rather than being
			// logged as an unknown subtype.
			case 1:
				mcpttData.setRequestType("Unknown Transmission Packet");
				break;
			case MCX_MCV0.transmissionRelease:
				mcpttData.setRequestType("Transmission Release ");
				break;
			
			default:
				logger.debug("Unknown Sub type");
				break;

			}
		}else if (MCX_PACKET_TYPE.mcv1.equals(receivedAPPName)) 
		{
			switch (commonHeaderData.getPacketType()) {
			case MCX_MCV1.transmissionGranted:
				mcpttData.setRequestType("Transmission Granted");
				break;	
			case MCX_MCV1.transmissionRejected:
				mcpttData.setRequestType("Transmission Rejected");
				break;
			case MCX_MCV1.transmissionArbitrationTaken:
				mcpttData.setRequestType("Transmission Arbitration Taken");
				break;
			
			default:
				logger.debug("Unknown Sub type");
				break;

			}
		}else if (MCX_PACKET_TYPE.mcv2.equals(receivedAPPName)) 
		{
			switch (commonHeaderData.getPacketType()) {
			case MCX_MCV2.transmissionEndRequest:
				mcpttData.setRequestType("Transmission End Request");
				break;	
			case MCX_MCV2.transmissionEndResponse:
				mcpttData.setRequestType("Transmission End Response");
				break;
			case MCX_MCV2.transmissionMediaReceptionEndRequest:
				mcpttData.setRequestType("Media Receive End Request");
				break;
			case MCX_MCV2.transmissionMediaReceptionEndResponse:
				mcpttData.setRequestType("Media Receive End Response");
				break;
			case MCX_MCV2.transmissionControlAck:
				mcpttData.setRequestType("Transmission Control Ack");
				break;
			default:
				logger.debug("Unknown Sub type");
				break;

			}
		}else if (MCX_PACKET_TYPE.aliv.equals(receivedAPPName)) 
		{
			// The keep-alive name has just two labelled subtypes, 0 and 1. Any other subtype only
			// logs.
			switch (commonHeaderData.getPacketType()) {
			case 0:
				mcpttData.setRequestType("HeartBeat Packet");
				break;
			case 1:
			mcpttData.setRequestType("Ok Packet");
				break;
			
			default:
				logger.debug("Unknown Sub type");
				break;

			}
		}


		// If no case matched, this logs the request type left over from before this call.
		logger.debug("*****Request Type name***** :{}",mcpttData.getRequestType());
	}

	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ************************************************************************
	 * ***************************Update Total Length**************************
	 * ************************************************************************
	 * ************************************************************************
	 * ************************************************************************
	 */
	private int updateTotalLength() {
		// Bytes 2 and 3 form a big-endian unsigned 16-bit length, so the result ranges from 0 to
		// 65535. For example, 0x00 0x05 gives 5.
		byte[] lengthBytes = new byte[2];
		lengthBytes[0] = rawDataReceived[2];
		lengthBytes[1] = rawDataReceived[3];
		// The & 0XFF keeps a high byte such as 0x80 from sign-extending before the shift. Without
		// it, 0x80 0x00 would give a negative length instead of 32768.
		int rtcpLengthByte1 = (lengthBytes[0] & 0XFF) << 8;
		int rtcpLengthByte2 = lengthBytes[1] & 0XFF;
		int totalRtcpLength = rtcpLengthByte1 + rtcpLengthByte2;


		/**
		 * Set RTCP packet length.
		 */
		mcpttData.setPacketLength(totalRtcpLength);

		return totalRtcpLength;
	}

	private void updateSSRC() {
		byte[] ssrcBytes = new byte[4];
		ssrcBytes[0] = rawDataReceived[4];
		ssrcBytes[1] = rawDataReceived[5];
		ssrcBytes[2] = rawDataReceived[6];
		ssrcBytes[3] = rawDataReceived[7];
		// Bytes 4 to 7 are assembled big-endian into a signed int. An SSRC of 0x80000001 therefore
		// comes out as -2147483647, and any stored SSRC at or above 2^31 is negative.
		int ssrc = ((ssrcBytes[0] & 0xFF) << 24) | ((ssrcBytes[1] & 0xFF) << 16) | ((ssrcBytes[2] & 0xFF) << 8)
				| ((ssrcBytes[3] & 0xFF));

		logger.debug("SSRC Value:{}", ssrc);

		mcpttData.setSsrc(ssrc);

	}

	private String updateAPPName() {
		byte[] appNameBytes = new byte[4];
		appNameBytes[0] = rawDataReceived[8];
		appNameBytes[1] = rawDataReceived[9];
		appNameBytes[2] = rawDataReceived[10];
		appNameBytes[3] = rawDataReceived[11];
		// Bytes 8 to 11 are decoded as UTF-8. Bytes that are not valid UTF-8 become replacement
		// characters, so such a name matches none of the MCX_PACKET_TYPE constants.
		mcpttData.setAppName(new String(appNameBytes, StandardCharsets.UTF_8));
		logger.debug("app Value:{}", mcpttData.getAppName());
		return mcpttData.getAppName();

	}

	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ************************************************************************
	 * ***************************Updating the Values**************************
	 * ************************************************************************
	 * ************************************************************************
	 * ************************************************************************
	 **/
	public MCPTTData getData() {
		// Order matters. updateHeaderValue needs the application name and reads it itself, so the
		// subtype label is set before the length and SSRC are read. An array shorter than twelve
		// bytes throws here or in the next three calls.
		updateHeaderValue();
		int updatedLength = updateTotalLength();

		// The length field counts 32-bit words minus one. A field of 4 means (4 * 4) + 4 = 20
		// bytes, so the loops below scan offsets 12 to 19. Bytes beyond that total are ignored
		// even if the array is longer.
		int updatedLengthValue = (4 * updatedLength) + 4;
		logger.debug("updated Length:{}", updatedLengthValue);
		updateSSRC();
		// Reads bytes 8 to 11 again. The raw bytes are unchanged since updateHeaderValue ran, so
		// the name is the same one that chose the request-type label.
		receivedAPPName = updateAPPName();

		/**
		 * Floor control message
		 */
		if (MCX_PACKET_TYPE.mcpt.equals(receivedAPPName)) {

			// Each pass decodes one attribute: a type byte, a length byte, that many value bytes,
			// then padding to a four-byte boundary. The loop's own i++ then lands on the next
			// attribute's type byte. If the length field promises more bytes than the array holds,
			// a read here throws ArrayIndexOutOfBoundsException.
			for (int i = 12; i < updatedLengthValue; i++) {

				// The type is read signed, so a type byte of 128 or more becomes negative, matches
				// no branch and only logs.
				int attributeType = rawDataReceived[i];

				i++;

				// The attribute length is unsigned, 0 to 255, and counts value bytes only. It
				// excludes the type byte, the length byte and the padding.
				int attributeLength = rawDataReceived[i] & 0xFF;

				ByteArrayOutputStream attributeDataBuffer = new ByteArrayOutputStream();

				// Copies exactly attributeLength bytes, leaving i on the last value byte, or on
				// the length byte when the length is 0. The buffer gives each attribute its own
				// array, so later attributes never see earlier data.
				for (int j = 0; j < attributeLength; j++) {

					i++;
					attributeDataBuffer.write(rawDataReceived[i]);

				}
				// Worked padding examples, with the attribute starting at 12. With length 2, the
				// data sits at 14 and 15, so i is 15; 15 % 4 is 3, the skip adds 0, and the loop
				// moves to 16. With length 1, i is 14, the skip adds 1, and the loop moves to 16.
				// With length 0, i is 13, the skip adds 2, and again the loop moves to 16.
				byte[] attributeData = attributeDataBuffer.toByteArray();
				// skip the zero padding to the next 32-bit boundary
				i += 3 - (i % 4);

				// Every branch indexes attributeData directly. An attribute shorter than the bytes
				// a branch reads throws ArrayIndexOutOfBoundsException and ends decoding of this
				// packet.
				if (attributeType == 0) {
					mcpttData.setFloorPriority(attributeData[0]);
					logger.debug("*****Floor Priority:{}", mcpttData.getFloorPriority());
				}

				else if (attributeType == 1) {
					// Two bytes are read big-endian and unsigned, so 0x01 0x2C gives 300. The same
					// pattern decodes every two-byte numeric field in this method.
					int durationValue = ((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF);
					mcpttData.setDuration(durationValue);
					logger.debug("*****Duration Field value:{}", mcpttData.getDuration());
				} else if (attributeType == 2) {

					// The first two value bytes hold the numeric cause. Any remaining bytes become
					// the message text, with each nonzero byte cast to a char and zero bytes
					// dropped.
					mcpttData.getRejectCause().setCause(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("*****Reject Cause:{}", mcpttData.getRejectCause().getCause());

					// With attributeLength of 2 or less, the text loop is skipped and the message
					// is set to an empty string, replacing any earlier text.
					StringBuilder additionalData = new StringBuilder(0);
					if (attributeLength > 2) {

						for (int k = 2; k < attributeLength; k++) {
							if (attributeData[k] != 0)
								additionalData.append((char) attributeData[k]);
						}
					}
					mcpttData.getRejectCause().setMessage(additionalData.toString());

				}

				else if (attributeType == 3) {

					// Two separate unsigned bytes give the position and the level. For example,
					// 0x03 0x01 stores 3 and 1.
					mcpttData.getQueueInfo().setQueuePositionInfo(attributeData[0] & 0XFF);
					mcpttData.getQueueInfo().setQueuePositionLevel(attributeData[1] & 0XFF);
					logger.debug("*****Queue Info Filed:{},{}", mcpttData.getQueueInfo().getQueuePositionInfo(),
							mcpttData.getQueueInfo().getQueuePositionLevel());

				}

				else if (attributeType == 4) {
					StringBuilder additionalData = new StringBuilder();
					// Text attributes are decoded one byte per char, with no charset. A multi-byte
					// UTF-8 sequence therefore becomes several chars, and zero bytes are skipped
					// wherever they fall, not only at the end.
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setGrantedPartyIdentity(additionalData.toString());

					logger.debug("*****GrantedParty : {}", mcpttData.getGrantedPartyIdentity());

				}

				else if (attributeType == 5) {
					// The value is stored through setPermissionFloorRequest here. The transmission
					// branch stores the same layout through setTransmissionPermissionRequest
					// instead.
					int permissionValue = ((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF);
					mcpttData.setPermissionFloorRequest(permissionValue);
					logger.debug("*****Permission Value:{}", mcpttData.getPermissionFloorRequest());
				}

				else if (attributeType == 6) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setUserID(additionalData.toString());

					logger.debug("*****User ID : {}", mcpttData.getUserID());
				}

				else if (attributeType == 7) {

					mcpttData.setQueueSize(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("******QueueSize :{}", mcpttData.getQueueSize());
				}

				else if (attributeType == 8) {
					mcpttData.setMessageSequence(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("******Message Sequence :{}", mcpttData.getMessageSequence());
				}

				else if (attributeType == 9) {
					StringBuilder additionalData = new StringBuilder();
					// With a value of two bytes or fewer, the queue user ID is set to an empty
					// string.
					if (attributeLength > 2) {
						for (int j = 0; j < attributeData.length; j++) {
							if (attributeData[j] != 0)
								additionalData.append((char) attributeData[j]);
						}
					}
					mcpttData.setQueueUserIDValue(additionalData.toString());
					logger.debug("******Queue UserID value:{}", mcpttData.getQueueUserIDValue());

				}

				else if (attributeType == 10) {

					mcpttData.setSourceIdValue(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("******SourceId Value :{}", mcpttData.getSourceIdValue());
				}

				else if (attributeType == 11) {

					mcpttData.getTrackInfo().setQueueingCapability(attributeData[0]);
					// Byte 1 is a signed count that limits how many text bytes follow. A count of
					// 128 or more is negative, so nothing is copied.
					int participantTypeLen = attributeData[1];

					StringBuilder additionalData = new StringBuilder();
					if (attributeLength > 2) {
						// Copying stops at whichever ends first, the attribute or the count. With
						// length 6 and count 3, bytes 2, 3 and 4 are copied; with count 9, bytes 2
						// to 5 are copied.
						for (int k = 2, l = 0; (k < attributeLength) && (l < participantTypeLen); k++, l++) {
							if (attributeData[k] != 0)
								additionalData.append((char) attributeData[k]);
						}
					}
					mcpttData.getTrackInfo().setParticipantValue(additionalData.toString());

					logger.debug("*****TrackInfo value {}", mcpttData.getTrackInfo().getParticipantValue());
				}

				else if (attributeType == 12) {

					mcpttData.setMessageType((attributeData[0] | attributeData[1]));
					logger.debug("******Message Type :{}", mcpttData.getMessageType());
				}

				else if (attributeType == 13) {

					// The 16-bit value is kept as a char, which holds 0 to 65535 unsigned. It is
					// cast back to int for logging so it prints as a number.
					char floorIndicatorValue = (char) (((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					mcpttData.setFloorIndicatorValue(floorIndicatorValue);
					logger.debug("*****Floor Indicator value:{}", (int) mcpttData.getFloorIndicatorValue());
				}

				else if (attributeType == 14) {

					// Bytes 0 to 3 form the big-endian SSRC, and bytes 4 and 5 go to the spare
					// value, so this attribute must be at least six bytes long.
					byte[] ssrcGrantedBytes = new byte[4];
					ssrcGrantedBytes[0] = attributeData[0];
					ssrcGrantedBytes[1] = attributeData[1];
					ssrcGrantedBytes[2] = attributeData[2];
					ssrcGrantedBytes[3] = attributeData[3];
					int ssrcGrantedValue = ((ssrcGrantedBytes[0] & 0xFF) << 24) | ((ssrcGrantedBytes[1] & 0xFF) << 16)
							| ((ssrcGrantedBytes[2] & 0xFF) << 8) | ((ssrcGrantedBytes[3] & 0xFF));

					logger.debug("ssrc granted Value:{}", ssrcGrantedValue);
					mcpttData.setSsrcOfGrantedParticipant(ssrcGrantedValue);
					mcpttData.setSpareByte((attributeData[4] | attributeData[5]));
					logger.debug("*****SSRC of participant :{}", mcpttData.getSsrcOfGrantedParticipant());
				}

				else if (attributeType == 15) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setGrantedUserValue(additionalData.toString());
					logger.debug("Value of granted users:{}", mcpttData.getGrantedUserValue());
				}

				else if (attributeType == 16) {
					// Byte 0 is the count, byte 1 the spare, and bytes 2 to 5 one big-endian SSRC.
					// The loop reads only that single SSRC whatever the count says.
					mcpttData.getListOfSSRCValue().setNumberOfSsrcs(attributeData[0]);
					mcpttData.getListOfSSRCValue().setListSpareByte(attributeData[1]);
					byte[] ssrcGrantedBytes = new byte[4];
					ssrcGrantedBytes[0] = attributeData[2];
					ssrcGrantedBytes[1] = attributeData[3];
					ssrcGrantedBytes[2] = attributeData[4];
					ssrcGrantedBytes[3] = attributeData[5];
					int ssrcGrantedValue = ((ssrcGrantedBytes[0] & 0xFF) << 24) | ((ssrcGrantedBytes[1] & 0xFF) << 16)
							| ((ssrcGrantedBytes[2] & 0xFF) << 8) | ((ssrcGrantedBytes[3] & 0xFF));
					logger.debug("ssrc granted Value:{}", ssrcGrantedValue);
					mcpttData.getListOfSSRCValue().setSsrcValue(ssrcGrantedValue);

					logger.debug("List of ssrc granted Value:{}", mcpttData.getListOfSSRCValue().getSsrcValue());
				}

				else if (attributeType == 17) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setFunctionalAlias(additionalData.toString());
					logger.debug(" *****Functional Alias : {}", mcpttData.getFunctionalAlias());
				}

				else if (attributeType == 18) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setListOfFAsValue(additionalData.toString());
					logger.debug("Value of List of FAs:{}", mcpttData.getListOfFAsValue());
				}

				else if (attributeType == 19) {

					mcpttData.getLocation().setLocationType(attributeData[0]);
					mcpttData.getLocation().setLocationValue(attributeData[1]);
					logger.debug(" *****Location : {},{}", mcpttData.getLocation().getLocationType(),
							mcpttData.getLocation().getLocationValue());

				}

				else if (attributeType == 20) {
					mcpttData.getListOfLocation().setNumberOfLocations(attributeData[0]);
					mcpttData.getListOfLocation().setLocation((attributeData[1]));
					logger.debug("******List of Location :{}", mcpttData.getListOfLocation().getLocation());
					logger.debug("************Number of Locations :{}",
							mcpttData.getListOfLocation().getNumberOfLocations());
				}

				else if (attributeType == 21) {

					mcpttData.setQueuedFloorRequestPurpose(attributeData[0]);
					logger.debug("******Queued Floor Request Purpose :{}", mcpttData.getQueuedFloorRequestPurpose());
				}

				else if (attributeType == 22) {

					mcpttData.getListOfQueuedUsers().setNumberOfQueuedUsers(attributeData[0]);
					StringBuilder additionalData = new StringBuilder();
					// Byte 0 is the queued-user count. Every later nonzero byte is joined into one
					// ID string, without splitting per user.
					for (int k = 1; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.getListOfQueuedUsers().setQueuedUserID(additionalData.toString());
					// This passes the whole mcpttData object to the logger, so the message shows
					// that object's toString output rather than only the queued user.
					logger.debug(" List of Queued Users ID : {}", mcpttData);
				}

				else if (attributeType == 23) {

					mcpttData.setQueuedFloorRequestResult((attributeData[0] | attributeData[1]));
					logger.debug("******Queued Floor Request Result:{}", mcpttData.getQueuedFloorRequestResult());
				}

				else if (attributeType == 24) {
					mcpttData.setMediaFlowControlIndicator((attributeData[0] | attributeData[1]));
					logger.debug("Media Flow Control Indicator:{}", mcpttData.getMediaFlowControlIndicator());
				} else
					logger.debug("Not Received MCPT RTCP Packet");

				logger.debug("MCPTT Packet Received {}", mcpttData);
			}
		}

		/**
		 * Media control message
		 */
		else if (MCX_PACKET_TYPE.mcpc.equals(receivedAPPName)) {

			// The same attribute walk and padding step as the branch above, applied to the packet
			// named by MCX_PACKET_TYPE.mcpc.
			for (int i = 12; i < updatedLengthValue; i++) {

				// read unsigned so that attribute type 192 can match
				int attributeType = rawDataReceived[i] & 0xFF;

				i++;

				// The attribute length is unsigned, so up to 255 value bytes are copied for one
				// attribute.
				int attributeLength = rawDataReceived[i] & 0xFF;

				ByteArrayOutputStream attributeDataBuffer = new ByteArrayOutputStream();

				for (int j = 0; j < attributeLength; j++) {

					i++;
					attributeDataBuffer.write(rawDataReceived[i]);

				}
				byte[] attributeData = attributeDataBuffer.toByteArray();
				// skip the zero padding to the next 32-bit boundary
				i += 3 - (i % 4);

				if (attributeType == 0) {
					// Reads the second value byte, not the first, so this attribute must carry at
					// least two bytes.
					mcpttData.setControlChannelValue(attributeData[1]);
					logger.debug("*****Media ControlChannelValue:{}", mcpttData.getControlChannelValue());
				}

				else if (attributeType == 1) {

					StringBuilder additionalData = new StringBuilder();
					// An empty attribute leaves both the session type and the URI unchanged
					// instead of clearing them.
					if (attributeData.length > 0) {

						// The first byte is the session type, read signed. Bytes from index 1
						// onward form the URI text.
						int sessionType = attributeData[0];
						mcpttData.setMcpcSessionType(sessionType);

						for (int k = 1; k < attributeData.length; k++) {
							if (attributeData[k] != 0)
								additionalData.append((char) attributeData[k]);
						}
						mcpttData.setMcpttSessionURIStr(additionalData.toString());

					}

					logger.debug("*****MCPTT session URI ID : {}", mcpttData.getMcpttSessionURIStr());

				}

				else if (attributeType == 2) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setWarningTextStr(additionalData.toString());
					logger.debug("*****MCPTT Warning Text : {}", mcpttData.getWarningTextStr());

				}

				else if (attributeType == 3) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setMcpttGroupURIStr(additionalData.toString());
					logger.debug("*****MCPTT Group URI Name : {}", mcpttData.getMcpttGroupURIStr());

				}

				else if (attributeType == 4) {

					mcpttData.setAnswerState(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("*****Answer State Value : {}", mcpttData.getAnswerState());
				}

				else if (attributeType == 5) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setMcpttInvitingStr(additionalData.toString());
					logger.debug("*****MCPTT inviting URI : {}", mcpttData.getMcpttInvitingStr());

				}

				else if (attributeType == 6) {
					mcpttData.setReasonCodeValue(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("*****Reason Code : {}", mcpttData.getReasonCodeValue());
				}

				else if (attributeType == 192) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setPckMessageStr(additionalData.toString());
					logger.debug("*****The PCK I_MESSAGE: {}", mcpttData.getPckMessageStr());
				} else
					logger.debug("Not Received MCPC RTCP Packet");

				logger.debug("MCPTT Packet Received {}", mcpttData);
			}
		}

		/**
		 * Monitoring control message
		 */

		else if (MCX_PACKET_TYPE.mcmc.equals(receivedAPPName)) {

			// Monitoring packets use the same walk. Only attribute types 0 to 3 are decoded here;
			// every other type just logs.
			for (int i = 12; i < updatedLengthValue; i++) {

				// The type is read signed here, so type bytes of 128 or more never match.
				int attributeType = rawDataReceived[i];

				i++;

				int attributeLength = rawDataReceived[i] & 0xFF;

				ByteArrayOutputStream attributeDataBuffer = new ByteArrayOutputStream();

				for (int j = 0; j < attributeLength; j++) {

					i++;
					attributeDataBuffer.write(rawDataReceived[i]);

				}
				byte[] attributeData = attributeDataBuffer.toByteArray();
				// skip the zero padding to the next 32-bit boundary
				i += 3 - (i % 4);

				if (attributeType == 0) {
					// The value is the high nibble of the second value byte. 0x40 gives 4 and 0x60
					// gives 6. The signed shift makes a byte of 0x80 or more yield a negative
					// result.
					mcpttData.setIpVersion(attributeData[1] >> 4);

					logger.debug("*****IP Version: {}", mcpttData.getIpVersion());
				}
				else if (attributeType == 1) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setTmgiStr(additionalData.toString());
					logger.debug("*****Temporary Mobile Group Identity: {}", mcpttData.getTmgiStr());

				}

				else if (attributeType == 2) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setMcpttGroupSipURIStr(additionalData.toString());
					logger.debug("*****MCPTT Group Identity : {}", mcpttData.getMcpttGroupSipURIStr());
				}

				else if (attributeType == 3) {

					// The first value byte is stored as read, signed.
					mcpttData.setMonitoringState(attributeData[0]);
					logger.debug("*****Monitoring State : {}", mcpttData.getMonitoringState());
				}

				else
					logger.debug("Not Received MCMC RTCP Packet");

				logger.debug("MCPTT Packet Received {}", mcpttData);
			}
		}
		/**
		 * Alive control message
		 */

		else if (MCX_PACKET_TYPE.aliv.equals(receivedAPPName)) {

			// Keep-alive packets use the same walk. Only attribute type 0 is decoded, other types
			// are skipped silently, and this branch logs nothing per attribute beyond the custom
			// data.
			for (int i = 12; i < updatedLengthValue; i++) {

				int attributeType = rawDataReceived[i];

				i++;

				int attributeLength = rawDataReceived[i] & 0xFF;

				ByteArrayOutputStream attributeDataBuffer = new ByteArrayOutputStream();

				for (int j = 0; j < attributeLength; j++) {

					i++;
					attributeDataBuffer.write(rawDataReceived[i]);

				}
				byte[] attributeData = attributeDataBuffer.toByteArray();
				// skip the zero padding to the next 32-bit boundary
				i += 3 - (i % 4);

				// The whole attribute becomes custom text, with each nonzero byte cast to a char.
				if (attributeType == 0) {

					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setCustomData(additionalData.toString());
					logger.debug("*****Custom Data : {}", mcpttData.getCustomData());
				}

			}	
		}

		/**
		 * Transmission control message
		 */
		else {

			// This branch handles every application name not tested above, including mcv0, mcv1,
			// mcv2 and unrecognised names. Its attribute table mostly repeats the floor-control
			// one but differs for types 0, 5, 13 and 16.
			for (int i = 12; i < updatedLengthValue; i++) {

				// The type is read signed, as in the floor-control branch.
				int attributeType = rawDataReceived[i];

				i++;

				int attributeLength = rawDataReceived[i] & 0xFF;

				ByteArrayOutputStream attributeDataBuffer = new ByteArrayOutputStream();

				for (int j = 0; j < attributeLength; j++) {

					i++;
					attributeDataBuffer.write(rawDataReceived[i]);

				}
				byte[] attributeData = attributeDataBuffer.toByteArray();
				// skip the zero padding to the next 32-bit boundary
				i += 3 - (i % 4);

				if (attributeType == 0) {
					mcpttData.setTransmissionPriority(attributeData[0]);
					logger.debug("*****TransmissionPriority:{}", mcpttData.getTransmissionPriority());
				}

				else if (attributeType == 1) {
					int durationValue = ((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF);
					mcpttData.setDuration(durationValue);
					logger.debug("*****Duration Field value:{}", mcpttData.getDuration());
				} else if (attributeType == 2) {

					mcpttData.getRejectCause().setCause(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("*****Reject Cause:{}", mcpttData.getRejectCause().getCause());

					StringBuilder additionalData = new StringBuilder(0);
					if (attributeLength > 2) {

						for (int k = 2; k < attributeLength; k++) {
							if (attributeData[k] != 0)
								additionalData.append((char) attributeData[k]);
						}
					}
					mcpttData.getRejectCause().setMessage(additionalData.toString());

				}

				else if (attributeType == 3) {

					mcpttData.getQueueInfo().setQueuePositionInfo(attributeData[0] & 0XFF);
					mcpttData.getQueueInfo().setQueuePositionLevel(attributeData[1] & 0XFF);
					logger.debug("*****Queue Info Filed:{},{}", mcpttData.getQueueInfo().getQueuePositionInfo(),
							mcpttData.getQueueInfo().getQueuePositionLevel());

				}

				else if (attributeType == 4) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setGrantedPartyIdentity(additionalData.toString());

					logger.debug("*****GrantedParty : {}", mcpttData.getGrantedPartyIdentity());

				}

				else if (attributeType == 5) {
					int permissionValue = ((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF);
					// The layout matches floor-control type 5, but the value is stored in the
					// transmission-specific field.
					mcpttData.setTransmissionPermissionRequest(permissionValue);
					logger.debug("*****Transmission Permission Request Value:{}", mcpttData.getTransmissionPermissionRequest());
				}

				else if (attributeType == 6) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setUserID(additionalData.toString());

					logger.debug("*****User ID : {}", mcpttData.getUserID());
				}

				else if (attributeType == 7) {

					mcpttData.setQueueSize(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("******QueueSize :{}", mcpttData.getQueueSize());
				}

				else if (attributeType == 8) {
					mcpttData.setMessageSequence(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("******Message Sequence :{}", mcpttData.getMessageSequence());
				}

				else if (attributeType == 9) {
					StringBuilder additionalData = new StringBuilder();
					if (attributeLength > 2) {
						for (int j = 0; j < attributeData.length; j++) {
							if (attributeData[j] != 0)
								additionalData.append((char) attributeData[j]);
						}
					}
					mcpttData.setQueueUserIDValue(additionalData.toString());
					logger.debug("******Queue UserID value:{}", mcpttData.getQueueUserIDValue());

				}

				else if (attributeType == 10) {

					mcpttData.setSourceIdValue(((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					logger.debug("******SourceId Value :{}", mcpttData.getSourceIdValue());
				}

				else if (attributeType == 11) {

					mcpttData.getTrackInfo().setQueueingCapability(attributeData[0]);
					// The same count-limited copy as floor-control type 11. With length 6 and
					// count 3, bytes 2, 3 and 4 become the participant value.
					int participantTypeLen = attributeData[1];

					StringBuilder additionalData = new StringBuilder();
					if (attributeLength > 2) {
						for (int k = 2, l = 0; (k < attributeLength) && (l < participantTypeLen); k++, l++) {
							if (attributeData[k] != 0)
								additionalData.append((char) attributeData[k]);
						}
					}
					mcpttData.getTrackInfo().setParticipantValue(additionalData.toString());

					logger.debug("*****TrackInfo value {}", mcpttData.getTrackInfo().getParticipantValue());
				}

				else if (attributeType == 12) {

					mcpttData.setMessageType((attributeData[0] | attributeData[1]));
					logger.debug("******Message Type :{}", mcpttData.getMessageType());
				}

				else if (attributeType == 13) {

					// The 16-bit value is kept as an unsigned char, like the floor indicator, but
					// it goes to the transmission indicator field.
					char transmissionIndicatorValue = (char) (((attributeData[0] & 0xFF) << 8) | (attributeData[1] & 0xFF));
					mcpttData.setTransmissionIndicatorValue(transmissionIndicatorValue);
					logger.debug("*****Transmission Indicator value:{}", (int) mcpttData.getTransmissionIndicatorValue());
				}

				else if (attributeType == 14) {

					byte[] ssrcGrantedBytes = new byte[4];
					ssrcGrantedBytes[0] = attributeData[0];
					ssrcGrantedBytes[1] = attributeData[1];
					ssrcGrantedBytes[2] = attributeData[2];
					ssrcGrantedBytes[3] = attributeData[3];
					int ssrcGrantedValue = ((ssrcGrantedBytes[0] & 0xFF) << 24) | ((ssrcGrantedBytes[1] & 0xFF) << 16)
							| ((ssrcGrantedBytes[2] & 0xFF) << 8) | ((ssrcGrantedBytes[3] & 0xFF));

					logger.debug("ssrc granted Value:{}", ssrcGrantedValue);
					mcpttData.setSsrcOfGrantedParticipant(ssrcGrantedValue);
					mcpttData.setSpareByte((attributeData[4] | attributeData[5]));
					logger.debug("*****SSRC of participant :{}", mcpttData.getSsrcOfGrantedParticipant());
				}

				else if (attributeType == 15) {
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setGrantedUserValue(additionalData.toString());
					logger.debug("Value of granted users:{}", mcpttData.getGrantedUserValue());
				}

				else if (attributeType == 16) {
					
					// Unlike floor-control type 16, this treats the whole value as text and stores
					// it as the message name.
					StringBuilder additionalData = new StringBuilder();
					for (int k = 0; k < attributeData.length; k++) {
						if (attributeData[k] != 0)
							additionalData.append((char) attributeData[k]);
					}
					mcpttData.setMessageNameValue(additionalData.toString());
					logger.debug("Message Name Value:{}", mcpttData.getMessageNameValue());
				}

				// attributes 17 to 20 are skipped without logging
				else if (attributeType == 17) {

				}

				else if (attributeType == 18) {

				}

				else if (attributeType == 19) {

				}

				else if (attributeType == 20) {

				}

				else
					logger.debug("Not Received MCPT RTCP Packet");

				// This log runs after every attribute, handled or not, and prints the whole result
				// object each time.
				logger.debug("MCPTT Packet Received {}", mcpttData);
			}

		}
		// Returns the same object held in the public mcpttData field. Nothing clears it first, so
		// fields not present in this packet still hold values from earlier calls or their initial
		// values.
		return mcpttData;

	}

}
