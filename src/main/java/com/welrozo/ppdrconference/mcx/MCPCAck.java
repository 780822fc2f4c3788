/*
 * Builds an RTCP application-defined packet with payload type 204, name MCPC and subtype 2 that
 * carries one reason code, and returns it as bytes. send assembles the header, SSRC and name, then
 * appends a single four-byte reason code field; no state is kept between calls.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MCPCAck {

	private static final Logger logger = LogManager.getLogger(MCPCAck.class);
	private static final int rtcpHeaderSize = 8;
	private static final int rtcpPayloadType = 204;
	private static final String name = "MCPC";

	/**
	 * Version 2 in the top two bits and subtype 2 in the low five give the first byte 0x82.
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

	/**
	 * Field ID 6 and length 2 come first, then the low 16 bits of the value big-endian, so 0x0103
	 * gives 06 02 01 03.
	 */
	private byte[] setReasonCodeField(int reasonCodeValue) {
		int reasonCodeID = 6;
		int reasonCodeLength = 2;

		// Create the byte array for fields
		byte[] reasonCodeField = new byte[4];

		// Assign all fields
		reasonCodeField[0] = (byte) reasonCodeID;
		reasonCodeField[1] = (byte) reasonCodeLength;
		reasonCodeField[2] = (byte) (reasonCodeValue >> 8);
		reasonCodeField[3] = (byte) reasonCodeValue;

		return reasonCodeField;
	}

	/**
	 * The length word is (8 + 4) / 4 = 3, while the returned packet is 16 bytes: header and SSRC
	 * first, name at offset 8, reason code at offset 12.
	 */
	public byte[] send(int ssrcValue, int reasonCodeValue) {

		// Prepare App Data field
		byte[] appData = name.getBytes();

		// Prepare SSRC field
		byte[] sSRCField = setByteSSRCName(ssrcValue);

		// Prepare Reason Code field
		byte[] mcpcReasonCodeField = setReasonCodeField(reasonCodeValue);

		// Calculate RTCP total packet length
		int totalRtcpLength = (rtcpHeaderSize + mcpcReasonCodeField.length) / 4;

		// Prepare length field
		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

		// Create the byte array for RTCP packet
		byte[] packet = new byte[rtcpHeaderSize + appData.length + mcpcReasonCodeField.length];

		// Assign all fields
		packet[0] = setHeader();
		packet[1] = (byte) rtcpPayloadType;

		// Copy data fields
		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
		System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
		System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
		System.arraycopy(mcpcReasonCodeField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length,
				mcpcReasonCodeField.length);

		logger.debug("RTCP packet sent");

		return packet;
	}

}
