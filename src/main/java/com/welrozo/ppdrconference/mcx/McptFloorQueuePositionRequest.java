/*
 * Assembles an RTCP application-defined packet of payload type 204, name "MCPT" and subtype 8 that
 * asks for a queue position, carrying only a user ID field and a track-info field. send builds
 * both ID-length-value blocks and sums their sizes for the length word and the buffer. It then
 * copies them after the header byte, payload type, length, SSRC and name. No state survives a
 * call.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McptFloorQueuePositionRequest  {

	private static final Logger logger = LogManager.getLogger(McptFloorQueuePositionRequest.class);

	private static final int rtcpHeaderSize = 8;
	private static final int rtcpPayloadType = 204;

	private static final String name  = "MCPT";


	/**
	 * 0x80 | 0x08 gives header byte 0x88.
	 */
	private byte setHeader() {

		int mcptType = 8;
		int rtcpVersion = 2;
		int padding = 0;


		byte rtcpVersionByte = (byte)((rtcpVersion << 6) & 0xC0);
		byte paddingByte = (byte)((padding << 5) & 0x20);
		byte mcptTypeByte = (byte)(mcptType & 0x1F);

		return (byte)(rtcpVersionByte | paddingByte | mcptTypeByte);
	}

	/**
	 * Keeps only the low 16 bits of the word count, big-endian.
	 */
	private byte[] setByteTotalLength(int value) {

		byte rtcpLengthByte1 = (byte)((value >> 8) & 0xFF);
		byte rtcpLengthByte2 = (byte)(value & 0xFF);

		return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
	}

	private byte[] setByteSSRCName (int ssrc)
	{
		byte ssrcByte1 = (byte)((ssrc >> 24) & 0xFF);
		byte ssrcByte2 = (byte)((ssrc >> 16) & 0xFF);
		byte ssrcByte3 = (byte)((ssrc >> 8) & 0xFF);
		byte ssrcByte4 = (byte)(ssrc & 0xFF);
		return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
	}




	// *************** MESSAGE IDs ***************

	private byte[] setUserIDField(String userIDString)
	{
		// Writes ID 6, a length byte, then text padded to 2 modulo 4, which makes the whole block
		// a multiple of 4 bytes.
		int userFieldID = 6;
		int origLen = userIDString.getBytes().length;

		// Add null padding so that the length is 2 modulo 4
		if (origLen % 4 != 2) {
			int remainder = origLen % 4;
			// Remainder 1 gets 1 NUL and remainder 3 gets 3, both landing on 2 modulo 4, so
			// "alice" becomes 6 bytes.
			int paddingLength = (remainder == 0) ? 2 : remainder;
			origLen += paddingLength;
			for (int i = 0; i < paddingLength; i++) {
				userIDString += "\0";
			}
		}

		byte[] userIdStrData = userIDString.getBytes();

		byte[] userField = new byte[2 + origLen];

		userField[0] = (byte) userFieldID;
		userField[1] = (byte) (origLen);

		System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);

		return userField;
	}



 // ***************  TRACK INFO   **************
	private byte[] setTrackInfoField (String participantTypeValue)
	{
		// Declared length is the padded text plus 6, and the array adds 2 more. So "ab" gives a
		// 12-byte block with its last four bytes zero.
		int trackInfoID = 11;
		int queueingCap = 1;
		int participantTypeLen = participantTypeValue.getBytes().length;

		// if participantTypeLen is not divisible by 4 then add padding
		if (participantTypeLen % 4 != 0)
		{
			int paddingLength = 4 - participantTypeValue.getBytes().length % 4;
			for (int i = 0; i < paddingLength; i++) {
				participantTypeValue += "\0";
			}
			participantTypeLen += paddingLength;
		}

		int trackInfoLength = participantTypeLen + 6;

		byte[] participantTypeValueData = participantTypeValue.getBytes();

		byte[] trackInfo = new byte[2 + trackInfoLength];

		trackInfo[0] = (byte)trackInfoID;
		trackInfo[1] = (byte)trackInfoLength;
		trackInfo[2] = (byte)queueingCap;
		trackInfo[3] = (byte)participantTypeLen;


		System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);
		return trackInfo;



	}






public byte[] send (int ssrcValue, String userIdStrData, String participantTypeValue) {

		byte[] appData = name.getBytes();

		byte[] sSRCField = setByteSSRCName(ssrcValue);

		byte[] userField = setUserIDField(userIdStrData);

		byte[] trackField = setTrackInfoField(participantTypeValue);


		// Leaves out the name and drops any remainder. With "alice" and "ab" this is (8 + 8 + 12)
		// / 4 = 7.
		int totalRtcpLength = (rtcpHeaderSize
									+ userField.length
									+ trackField.length
									)
									/ 4;

		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

		// Includes the name, giving 32 bytes for that example.
		byte[] packet = new byte[rtcpHeaderSize
									+ appData.length
									+ userField.length
									+ trackField.length
									];


		packet[0] = setHeader();

		packet[1] = (byte)(rtcpPayloadType & 0xFF);

		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);

		System.arraycopy(sSRCField, 0, packet, (2 + rtcpLength.length), sSRCField.length);

		System.arraycopy(appData, 0, packet, (2+rtcpLength.length + sSRCField.length), appData.length);

		// The user block starts at 12 and the track block follows it, at 20 in the example. The
		// two sums above and these offsets must change together.
		System.arraycopy(userField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length), userField.length);

		System.arraycopy(trackField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + userField.length), trackField.length);

		logger.debug("RTCP Packet Sent");
		return packet;
}

}
