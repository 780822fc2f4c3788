package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds an RTCP APP packet named "MCMC" with subtype 2 that carries only a group identity field.
 */
public class MCMCAppPagingMessage {

	private static final Logger logger = LogManager.getLogger(MCMCAppPagingMessage.class);
	private static final int rtcpHeaderSize = 8;
	private static final int rtcpPayloadType = 204;
	private static final String name = "MCMC";

	/**
	 * Version 2, no padding and subtype 2 give the octet 0x82.
	 */
	private byte setHeader() {
		int mcptType = 2;
		int rtcpVersion = 2;
		int padding = 0;

		byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
		byte paddingByte = (byte) ((padding << 5) & 0x20);
		byte mcptTypeByte = (byte) (mcptType & 0x1F);

		return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);

	}

	private byte[] setByteTotalLength(int value) {

		byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
		byte rtcpLengthByte2 = (byte) (value & 0xFF);

		return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
	}

	private byte[] setByteSSRCName(int ssrc) {

		byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
		byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
		byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
		byte ssrcByte4 = (byte) (ssrc & 0xFF);

		return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};

	}

	private byte[] setMCPTTGroupIdentity(String mcpttGroupSipURIStr) {
		int mcpttGroupFieldID = 2;

		int origLen = mcpttGroupSipURIStr.getBytes().length; // orignial length

		// Padding brings origLen % 4 to 2, so the field with its ID and length octets ends on a
		// 32-bit boundary. For example, 7 bytes get 3 nulls, giving length 10 and a 12-byte field.
		if (origLen % 4 != 2) {
			int remainder = origLen % 4;
			int paddingLength = (remainder == 0) ? 2 : remainder; // calculate padding

			origLen += paddingLength; // update mcptt groupURI length

			// add padding
			for (int i = 0; i < paddingLength; i++) {
				mcpttGroupSipURIStr += '\0'; // add padding character null
			}
		}

		// convert mcptt group SIP URI to byte array
		byte[] mcpttGroupStrData = mcpttGroupSipURIStr.getBytes();

		// Create the byte array for fields
		byte[] mcpttGroupField = new byte[2 + origLen];

		// Assign all fields
		mcpttGroupField[0] = (byte) mcpttGroupFieldID;
		// Only the low 8 bits are kept, so the padded length must stay below 256.
		mcpttGroupField[1] = (byte) origLen;

		// Copy SIP URI string
		System.arraycopy(mcpttGroupStrData, 0, mcpttGroupField, 2, mcpttGroupStrData.length);

		return mcpttGroupField;
	}

	/**
	 * The length field is (8 + field bytes) / 4, which equals the total packet words minus one. A
	 * 12-byte field gives 5 for a 24-byte packet.
	 */
	public byte[] send(int ssrcValue, String mcpttGroupSipURIStrValue) {

		// Prepare App Data field
		byte[] appData = name.getBytes();

		// Prepare SSRC field
		byte[] sSRCField = setByteSSRCName(ssrcValue);

		// Prepare MCPTT Group field
		byte[] mcpttGroupIdField = setMCPTTGroupIdentity(mcpttGroupSipURIStrValue);

		// Calculate RTCP total packet length
		int totalRtcpLength = (rtcpHeaderSize + mcpttGroupIdField.length) / 4;

		// Prepare length field
		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

		// Create the byte array for RTCP packet
		byte[] packet = new byte[rtcpHeaderSize + appData.length + mcpttGroupIdField.length];

		// Assign all fields
		packet[0] = setHeader();
		packet[1] = (byte) rtcpPayloadType;

		// Copy data fields
		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
		// The SSRC follows the 2-byte length at offset 4, and the name follows at offset 8.
		System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
		System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
		System.arraycopy(mcpttGroupIdField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length,
				mcpttGroupIdField.length);

		logger.debug("RTCP packet sent");

		return packet;
	}

}
