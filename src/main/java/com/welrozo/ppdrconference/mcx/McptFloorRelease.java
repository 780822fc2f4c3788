/*
 * Assembles one MCPT Floor Release packet per call to send and returns it as a byte array for the
 * caller to transmit. send asks each private builder for its piece: the fixed header byte, a
 * big-endian SSRC, and three type-length-value fields whose sizes are padded to whole 32-bit
 * words. It then sums their sizes into the RTCP length and copies everything in order into one
 * array. The class keeps no state between calls beyond static constants, so the builders can run
 * in any order; only the length has to wait until every field exists.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds an MCPT Floor Release message as an application defined RTCP packet
 * (subtype 4): header, length, SSRC, "MCPT" name, User ID field, Track Info
 * field and Floor Indicator field.
 */
public class McptFloorRelease {

	private static final Logger logger = LogManager.getLogger(McptFloorRelease.class);

	/**
	 * Counts the first byte, the payload type, two length bytes and four SSRC bytes; send uses it
	 * both in the word-count sum and in the array size.
	 */
	private static final int rtcpHeaderSize = 8;
	/**
	 * 204 is the RTCP payload type for application-defined (APP) packets.
	 */
	private static final int rtcpPayloadType = 204;

	private static final String name = "MCPT"; // 4 bytes

	public McptFloorRelease() {

	}

	/**
	 * SET HEADER FOR APPLICATION DEFINED RTCP PACKET.
	 */
	private byte setHeader() {
		// Goes into the low five bits of the first byte; with version 2 and no padding the result
		// is 0x80 | 4 = 0x84.
		int mcptType = 4; // 5 bit
		int rtcpVersion = 2; // 2 bit
		int padding = 0; // 1 bit

		byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
		byte paddingByte = (byte) ((padding << 5) & 0x20);

		byte mcptTypeByte = (byte) (mcptType & 0x1F);
		return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
	}

	/**
	 * Splits the value big-endian into two bytes; any part above 0xFFFF is lost.
	 */
	private byte[] setByteTotalLength(int value) {
		byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
		byte rtcpLengthByte2 = (byte) (value & 0xFF);
		logger.debug("Total RTCP Length:{},{}", rtcpLengthByte1, rtcpLengthByte2);
		return new byte[] { rtcpLengthByte1, rtcpLengthByte2 };
	}

	/**
	 * Writes the SSRC big-endian; masking after each shift keeps negative ints correct, e.g. -1
	 * gives four 0xFF bytes.
	 */
	private byte[] setByteSSRCName(int ssrc) {
		byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
		byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
		byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
		byte ssrcByte4 = (byte) (ssrc & 0xFF);
		return new byte[] { ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4 };
	}

	/**
	 * USER ID FIELD.
	 * 
	 * @return byte array
	 */
	private byte[] setUserIDField(String userIDString) {

		int userFieldID = 6;
		// Pads so the value length is 2 mod 4, which makes the whole field (two header bytes plus
		// value) a multiple of four: "abc" has 3 bytes, gets 3 NULs, has length 6 and gives an
		// 8-byte field. An empty ID becomes two NULs, and a null argument throws
		// NullPointerException here.
		int origLen = userIDString.getBytes().length;
		if (origLen % 4 != 2) {
			int paddingLength = (origLen % 4) == 0 ? 2 : (origLen % 4);
			origLen += paddingLength;
			for (int i = 0; i < paddingLength; i++) {
				userIDString += "\0";
			}
		}

		byte[] userIdStrData = userIDString.getBytes();
		byte[] userField = new byte[2 + origLen];

		userField[0] = (byte) userFieldID;
		// The length is stored in one byte, so only the low 8 bits of values over 255 survive.
		userField[1] = (byte) origLen;

		System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);
		logger.debug("UserField:{}", userField);
		return userField;
	}

	/**
	 * TRACK INFORMATION FIELD.
	 * 
	 * @return byte array
	 */
	private byte[] setTrackInfoField(String participantTypeValue) {

		int trackInfoID = 11;
		int queueingCap = 1;

		// Pads the participant type to a multiple of four, e.g. "ab" gains two NULs and becomes 4
		// bytes; a length that is already a multiple is left alone.
		int participantTypeLen = participantTypeValue.getBytes().length;
		if ((participantTypeLen % 4) != 0) {
			int paddingLength = 4 - (participantTypeValue.getBytes().length % 4);

			for (int i = 0; i < paddingLength; i++) {
				participantTypeValue += "\0";
			}
			participantTypeLen += paddingLength;
		}

		// The 6 counts the queueing capability byte, the participant-type length byte and the four
		// bytes after the value that stay zero; with "ab" padded to 4 this gives 10 and a 12-byte
		// field.
		int trackInfoLength = 6 + participantTypeLen;

		byte[] participantTypeValueData = participantTypeValue.getBytes();

		byte[] trackInfo = new byte[2 + trackInfoLength];
		logger.debug("Track Length {}", trackInfoLength);

		trackInfo[0] = (byte) trackInfoID;
		trackInfo[1] = (byte) trackInfoLength;
		trackInfo[2] = (byte) queueingCap;
		trackInfo[3] = (byte) participantTypeLen;

		System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);

		return trackInfo;
	}

	/**
	 * FLOOR INDICATOR.
	 * 
	 * @return byte array
	 */
	private byte[] setFloorIndicatorIDField(char floorIndicatorValueChar) {

		int floorIndicatorFieldId = 13;
		int floorIndicatorLength = 2;
		int floorIndicatorValueInt;

		if (floorIndicatorValueChar == 'A') {
			floorIndicatorValueInt = 0x8000;
		} else if (floorIndicatorValueChar == 'B') {
			floorIndicatorValueInt = 0x4000;
		} else if (floorIndicatorValueChar == 'C') {
			floorIndicatorValueInt = 0x2000;
		} else if (floorIndicatorValueChar == 'D') {
			floorIndicatorValueInt = 0x1000;
		} else if (floorIndicatorValueChar == 'E') {
			floorIndicatorValueInt = 0x800;
		} else if (floorIndicatorValueChar == 'F') {
			floorIndicatorValueInt = 0x400;
		} else if (floorIndicatorValueChar == 'G') {
			floorIndicatorValueInt = 0x200;
		} else if (floorIndicatorValueChar == 'H') {
			floorIndicatorValueInt = 0x100;
		} else if (floorIndicatorValueChar == 'I') {
			floorIndicatorValueInt = 0x80;
		} else {
			throw new IllegalArgumentException("Invalid floor indicator value");
		}

		byte[] floorIndicatorValueData = new byte[2];

		// Big-endian, so 'E' (0x800) gives bytes 0x08, 0x00.
		floorIndicatorValueData[0] = (byte) ((floorIndicatorValueInt >> 8) & 0xFF);
		floorIndicatorValueData[1] = (byte) (floorIndicatorValueInt);

		byte[] floorIndicator = new byte[2 + floorIndicatorValueData.length];

		floorIndicator[0] = (byte) (floorIndicatorFieldId & 0xFF);
		floorIndicator[1] = (byte) (floorIndicatorLength & 0xFF);
		System.arraycopy(floorIndicatorValueData, 0, floorIndicator, 2, floorIndicatorValueData.length);

		return floorIndicator;
	}

	public byte[] send(int ssrcValue, String userURIStr, String participantTypeValue, char floorIndicatorBit) {

		byte[] appData = name.getBytes();
		byte[] sSRCField = setByteSSRCName(ssrcValue);
		byte[] userField = setUserIDField(userURIStr);
		byte[] trackField = setTrackInfoField(participantTypeValue);
		byte[] floorIndicator = setFloorIndicatorIDField(floorIndicatorBit);
		// The four-byte name is left out of the sum, so this equals the packet size in 32-bit
		// words minus one. Every field is a multiple of four, so the division is exact. Example:
		// user "abc" (8), track "ab" (12) and floor (4) give (8+8+12+4)/4 = 8 for a 36-byte
		// packet.
		int totalRtcpLength = (rtcpHeaderSize + userField.length + trackField.length + floorIndicator.length) / 4;
		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

		// Layout: header at 0, payload type at 1, length at 2–3, SSRC at 4–7, name at 8–11, then
		// the user, track and floor fields from byte 12.
		byte[] packet = new byte[rtcpHeaderSize + appData.length + userField.length + trackField.length
				+ floorIndicator.length];

		packet[0] = (byte) setHeader();
		packet[1] = (byte) rtcpPayloadType;
		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
		System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
		System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
		System.arraycopy(userField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length,
				userField.length);
		System.arraycopy(trackField, 0, packet,
				2 + rtcpLength.length + sSRCField.length + appData.length + userField.length, trackField.length);
		System.arraycopy(floorIndicator, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length
				+ userField.length + trackField.length, floorIndicator.length);
		// The array is only returned; transmitting it is left to the caller.
		logger.debug("RTCP packet sent");
		return packet;
	}

}
