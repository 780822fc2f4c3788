/*
 * Builds an RTCP application-defined packet (payload type 204, name MCMC, subtype 0) that carries
 * an MCPTT group identity, a TMGI and an MBMS sub-channel description, and returns it as bytes.
 * send calls the static helpers in a fixed order. Each helper returns one self-contained field
 * that starts with its own ID byte and length byte. send then computes the length word and copies
 * the pieces back to back behind the eight-byte header. No state is kept between calls.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MBMSMapBearer {

	private static final Logger logger = LogManager.getLogger(MBMSMapBearer.class);
	/**
	 * Counts the first two 32-bit words: the byte holding version, padding and subtype, the
	 * payload type, the two length bytes and the four SSRC bytes.
	 */
	private static final int rtcpHeaderSize = 8;
	private static final int rtcpPayloadType = 204;
	private static final String name = "MCMC";

	/**
	 * Packs version 2 into the top two bits, padding 0 into bit 5 and subtype 0 into the low five
	 * bits, giving 0x80.
	 */
	private static byte setHeader() {
		int mcptType = 0;
		int rtcpVersion = 2;
		int padding = 0;

		byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
		byte paddingByte = (byte) ((padding << 5) & 0x20);
		byte mcptTypeByte = (byte) (mcptType & 0x1F);

		return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);

	}

	/**
	 * Writes the value big-endian in two bytes; only its low 16 bits survive, so 70000 becomes
	 * 0x11 0x70.
	 */
	private static byte[] setByteTotalLength(int value) {

		byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
		byte rtcpLengthByte2 = (byte) (value & 0xFF);

		return new byte[] {rtcpLengthByte1, rtcpLengthByte2};

	}

	private static byte[] setByteSSRCName(int ssrc) {

		byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
		byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
		byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
		byte ssrcByte4 = (byte) (ssrc & 0xFF);

		return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};

	}

	private static byte[] setMCPTTGroupIdentity(String mcpttGroupURIStr) {

		int mcpttGroupFieldID = 3;

		int origLen = mcpttGroupURIStr.getBytes().length; // orignial length

		// Pads until the text length leaves remainder 2 when divided by 4, so the whole field,
		// with its two leading bytes, is a multiple of 4. A 3-byte URI gets 3 nulls (length 6,
		// field 8), and an 8-byte URI gets 2 (length 10, field 12).
		if (origLen % 4 != 2) {
			int remainder = origLen % 4;
			int paddingLength = (remainder == 0) ? 2 : remainder; // calculate padding

			origLen += paddingLength; // update mcptt groupURI length

			// add padding
			for (int i = 0; i < paddingLength; i++) {
				mcpttGroupURIStr += '\0'; // add padding character null
			}
		}

		// convert mcptt group URI to byte array
		byte[] mcpttGroupStrData = mcpttGroupURIStr.getBytes();

		// Create the byte array for fields
		byte[] mcpttGroupField = new byte[2 + origLen];

		// Assign all fields
		mcpttGroupField[0] = (byte) mcpttGroupFieldID;
		// Holds the padded length as a single byte, so lengths over 255 keep only their low eight
		// bits.
		mcpttGroupField[1] = (byte) origLen;

		// Copy URI string
		System.arraycopy(mcpttGroupStrData, 0, mcpttGroupField, 2, mcpttGroupStrData.length);

		return mcpttGroupField;

	}

	/**
	 * Encodes the TMGI text the same way as the group identity but with field ID 1, so the same
	 * padding rule and examples apply.
	 */
	private static byte[] setTmgiValue(String tmgiStr) {
		int tmgiID = 1;

		int origLen = tmgiStr.getBytes().length; // orignial length

		if (origLen % 4 != 2) {
			int remainder = origLen % 4;
			int paddingLength = (remainder == 0) ? 2 : remainder; // calculate padding

			origLen += paddingLength; // update TMGI length

			// add padding
			for (int i = 0; i < paddingLength; i++) {
				tmgiStr += '\0'; // add padding character null
			}
		}

		// convert TMGI to byte array
		byte[] tmgiIdStrData = tmgiStr.getBytes();

		// Create the byte array for fields
		byte[] tmgiFieldID = new byte[2 + origLen];

		// Assign all fields
		tmgiFieldID[0] = (byte) tmgiID;
		tmgiFieldID[1] = (byte) origLen;

		// Copy TMGI string
		System.arraycopy(tmgiIdStrData, 0, tmgiFieldID, 2, tmgiIdStrData.length);

		return tmgiFieldID;
	}

	/**
	 * Uses fixed ports and a fixed IPv4 address; only the floor line number comes from the caller.
	 * A positive value adds a four-byte floor control port, which makes the field 16 bytes instead
	 * of 12.
	 */
	private static byte[] setMBMSSubChannel(int floorLineNumber) {
		int mbmsSubChannelId = 0;
		int mbmsSubChannelLength = floorLineNumber > 0 ? 14 : 10; // octets after the ID and length
		int audioLineNumber = 1;
		int ipVersion = 0;
		int spare = 0;
		int floorControlPortNumber = 5001;
		int mediaPortNumber = 2001;
		String ipAddress = "127.0.0.10";
		String[] ipParts = ipAddress.split("\\.");

		byte mbmsSubChannelIDByte = (byte) (mbmsSubChannelId & 0xFF);
		byte mbmsSubChannelLengthByte = (byte) (mbmsSubChannelLength & 0xFF);
		byte audioLineNumberByte = (byte) ((audioLineNumber << 4) & 0xF0);
		byte floorLineNumberByte = (byte) (floorLineNumber & 0xF);
		byte ipVersionByte = (byte) ((ipVersion << 4) & 0x80);
		byte spareByte = (byte) (spare & 0xF);

		if (floorLineNumber > 0) {

			// Create the byte array for fields
			byte[] mbmsSubChannelField = new byte[16];

			// Assign all fields
			mbmsSubChannelField[0] = mbmsSubChannelIDByte;
			mbmsSubChannelField[1] = mbmsSubChannelLengthByte;
			mbmsSubChannelField[2] = (byte) (audioLineNumberByte | floorLineNumberByte);
			mbmsSubChannelField[3] = (byte) (ipVersionByte | spareByte);
			// Ports are written as four big-endian bytes, so 5001 becomes 00 00 13 89 and media
			// port 2001 becomes 00 00 07 D1.
			mbmsSubChannelField[4] = (byte) ((floorControlPortNumber >> 24) & 0xFF);
			mbmsSubChannelField[5] = (byte) ((floorControlPortNumber >> 16) & 0xFF);
			mbmsSubChannelField[6] = (byte) ((floorControlPortNumber >> 8) & 0xFF);
			mbmsSubChannelField[7] = (byte) (floorControlPortNumber & 0xFF);
			mbmsSubChannelField[8] = (byte) ((mediaPortNumber >> 24) & 0xFF);
			mbmsSubChannelField[9] = (byte) ((mediaPortNumber >> 16) & 0xFF);
			mbmsSubChannelField[10] = (byte) ((mediaPortNumber >> 8) & 0xFF);
			mbmsSubChannelField[11] = (byte) (mediaPortNumber & 0xFF);
			mbmsSubChannelField[12] = (byte) Integer.parseInt(ipParts[0]); // IP Part 1
			mbmsSubChannelField[13] = (byte) Integer.parseInt(ipParts[1]); // IP Part 2
			mbmsSubChannelField[14] = (byte) Integer.parseInt(ipParts[2]); // IP Part 3
			mbmsSubChannelField[15] = (byte) Integer.parseInt(ipParts[3]); // IP Part 4

			return mbmsSubChannelField;

		} else { // Create the byte array for fields
			byte[] mbmsSubChannelField = new byte[12];

			// Assign all fields
			mbmsSubChannelField[0] = mbmsSubChannelIDByte;
			mbmsSubChannelField[1] = mbmsSubChannelLengthByte;
			mbmsSubChannelField[2] = (byte) (audioLineNumberByte | floorLineNumberByte);
			mbmsSubChannelField[3] = (byte) (ipVersionByte | spareByte);

			mbmsSubChannelField[4] = (byte) ((mediaPortNumber >> 24) & 0xFF);
			mbmsSubChannelField[5] = (byte) ((mediaPortNumber >> 16) & 0xFF);
			mbmsSubChannelField[6] = (byte) ((mediaPortNumber >> 8) & 0xFF);
			mbmsSubChannelField[7] = (byte) (mediaPortNumber & 0xFF);
			mbmsSubChannelField[8] = (byte) Integer.parseInt(ipParts[0]); // IP Part 1
			mbmsSubChannelField[9] = (byte) Integer.parseInt(ipParts[1]); // IP Part 2
			mbmsSubChannelField[10] = (byte) Integer.parseInt(ipParts[2]); // IP Part 3
			mbmsSubChannelField[11] = (byte) Integer.parseInt(ipParts[3]); // IP Part 4

			return mbmsSubChannelField;
		}

	}

	/**
	 * Returns the assembled bytes without transmitting them; the debug log line is its only side
	 * effect.
	 */
	public byte[] send(int ssrcValue, String mcpttGroupStrValue, String tmgiStrValue, int floorLineNumber) {

		// Prepare App Data field
		byte[] appData = name.getBytes();

		// Prepare SSRC field
		byte[] sSRCField = setByteSSRCName(ssrcValue);

		// Prepare MCPTT Group field
		byte[] mcpttGroupField = setMCPTTGroupIdentity(mcpttGroupStrValue);

		byte[] mcmcTMGIField = setTmgiValue(tmgiStrValue);

		byte[] mbmsSubChannelField = setMBMSSubChannel(floorLineNumber);

		// Calculate RTCP total packet length
		int totalRtcpLength = (rtcpHeaderSize + mcpttGroupField.length + mcmcTMGIField.length + mbmsSubChannelField.length) / 4;

		// Prepare length field
		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

		// Create the byte array for RTCP packet
		byte[] packet = new byte[rtcpHeaderSize + appData.length + mcpttGroupField.length + mcmcTMGIField.length
				+ mbmsSubChannelField.length];

		// Assign all fields
		packet[0] = setHeader();
		packet[1] = (byte) rtcpPayloadType;

		// Copy data fields
		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
		// Offsets follow from the earlier pieces: SSRC at 4, name at 8, group identity from 12,
		// then TMGI and sub-channel directly after.
		System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
		System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
		System.arraycopy(mcpttGroupField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length,
				mcpttGroupField.length);
		System.arraycopy(mcmcTMGIField, 0, packet,
				2 + rtcpLength.length + sSRCField.length + appData.length + mcpttGroupField.length, mcmcTMGIField.length);
		System.arraycopy(mbmsSubChannelField, 0, packet,
				2 + rtcpLength.length + sSRCField.length + appData.length + mcpttGroupField.length + mcmcTMGIField.length,
				mbmsSubChannelField.length);
		logger.debug("RTCP packet sent");

		return packet;

	}

}
