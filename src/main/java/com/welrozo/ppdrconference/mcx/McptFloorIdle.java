/*
 * Assembles an RTCP application-defined packet of payload type 204, name "MCPT" and subtype 5,
 * carrying message-sequence, track-info and floor-indicator fields. send calls one private builder
 * per field, and each builder returns an ID-length-value block. It sums their sizes for the length
 * word and the buffer, then copies the blocks in a fixed order after the header byte, payload
 * type, length and SSRC. Nothing is kept between calls.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McptFloorIdle  {

	private static final Logger logger = LogManager.getLogger(McptFloorIdle.class);

	private static final int rtcpHeaderSize = 8;
	private static final int rtcpPayloadType = 204;

	private static final String name  = "MCPT";


	/**
	 * Version 2 fills the top two bits and subtype 5 the low five bits, so 0x80 | 0x05 gives 0x85.
	 */
	private byte setHeader() {

		int mcptType = 5;
		int rtcpVersion = 2;
		int padding = 0;


		byte rtcpVersionByte = (byte)((rtcpVersion << 6) & 0xC0);
		byte paddingByte = (byte)((padding << 5) & 0x20);
		byte mcptTypeByte = (byte)(mcptType & 0x1F);

		return (byte)(rtcpVersionByte | paddingByte | mcptTypeByte);
	}

	/**
	 * Keeps only the low 16 bits, big-endian, so 7 becomes {0x00, 0x07}.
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

	/**
	 * Always a 4-byte block; a value of 300 gives {0x08, 0x02, 0x01, 0x2C}.
	 */
	private byte[] setMessageSeqField(int messageSequenceValue)
	{
        int messageSequenceFieldID = 0x08;
        int messageSequenceLength = 2;

		byte messageIDByte = (byte)(messageSequenceFieldID & 0xFF);
		byte messageLengthByte = (byte)(messageSequenceLength & 0xFF);
		byte messageSequenceByte1 = (byte)((messageSequenceValue >> 8) & 0xFF);
		byte messageSequenceByte2 = (byte)(messageSequenceValue & 0xFF);

		return new byte[]{
			messageIDByte,
			messageLengthByte,
			messageSequenceByte1,
			messageSequenceByte2
		};
	}


	/**
	 * Lays out ID 11, a length equal to the padded text plus 6, queueing capability 1, the padded
	 * text length, then the text from offset 4. The array is 2 bytes longer than the declared
	 * length, so "ab" yields 12 bytes whose last four stay zero.
	 */
	private byte[] setTrackInfoField (String participantTypeValue)
	{
		int trackInfoID = 11;
		int queueingCap = 1;
		int participantTypeLen = participantTypeValue.getBytes().length;

		// if participantTypeLen is not divisible by 4 then add padding
		if (participantTypeLen % 4 != 0)
		{
			// A 5-byte value gets 3 NULs, giving 8.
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



	private byte[] setFloorIndicatorIDField(char floorIndicatorValueChar)
	{
		int floorIndicatorFieldId = 0x0D;
		int floorIndicatorLength = 2;


		int floorIndicatorValue;

		// Set the bit based on the floor indicator value
		if (floorIndicatorValueChar == 'A' ) {    // 0b1000000000000000
			floorIndicatorValue = 0x8000;
		} else if (floorIndicatorValueChar == 'B') {   // 0b0100000000000000
			floorIndicatorValue = 0x4000;
		} else if (floorIndicatorValueChar == 'C') {
			floorIndicatorValue = 0x2000;
		} else if (floorIndicatorValueChar == 'D') {
			floorIndicatorValue = 0x1000;
		} else if (floorIndicatorValueChar == 'E') {
			floorIndicatorValue = 0x0800;
		} else if (floorIndicatorValueChar == 'F') {
			floorIndicatorValue = 0x0400;
		} else if (floorIndicatorValueChar == 'G') {
			floorIndicatorValue = 0x0200;
		} else if (floorIndicatorValueChar == 'H') {
			floorIndicatorValue = 0x0100;
		} else if (floorIndicatorValueChar == 'I') {
			floorIndicatorValue = 0x0080;
		} else {
			throw new IllegalArgumentException("Invalid floor indicator value");
		}

		byte [] floorIndicatorValueData = new byte[2];
		floorIndicatorValueData[0] = (byte)((floorIndicatorValue >> 8) & 0xFF);
		floorIndicatorValueData[1] = (byte)(floorIndicatorValue);

		byte[] floorIndicator = new byte[2 + floorIndicatorValueData.length];

		floorIndicator[0] = (byte)(floorIndicatorFieldId & 0xFF);
		floorIndicator[1] = (byte)(floorIndicatorLength & 0xFF);

		System.arraycopy(floorIndicatorValueData, 0, floorIndicator, 2, floorIndicatorValueData.length);
		return floorIndicator;

	}






	public byte[] send (int ssrcValue, int messageTypeValue, String participantTypeValue, char floorIndicatorBit) {

		byte[] appData = name.getBytes();

		byte[] sSRCField = setByteSSRCName(ssrcValue);

		byte[] messageSeqField = setMessageSeqField(messageTypeValue);

		byte[] trackField = setTrackInfoField(participantTypeValue);

		byte[] floorIndicator = setFloorIndicatorIDField(floorIndicatorBit);

		// Counts the 8-byte prefix and the three field blocks but not the name, and integer
		// division drops any remainder. With a 12-byte track block this is (8 + 4 + 12 + 4) / 4 =
		// 7.
		int totalRtcpLength = (rtcpHeaderSize
									+ messageSeqField.length
									+ trackField.length
									+ floorIndicator.length
									)
									/ 4;

		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);



		// The name is counted here, so that example allocates 32 bytes.
		byte[] packet = new byte[rtcpHeaderSize + appData.length + messageSeqField.length + trackField.length + floorIndicator.length];


		packet[0] = setHeader();

		packet[1] = (byte)(rtcpPayloadType & 0xFF);

		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);

		// Each offset is the sum of the blocks already copied, which puts SSRC at 4, the name at 8
		// and the first field at 12. Adding a field means changing the length sum, this size and
		// every later offset together.
		System.arraycopy(sSRCField, 0, packet, (2 + rtcpLength.length), sSRCField.length);

		System.arraycopy(appData, 0, packet, (2+rtcpLength.length+sSRCField.length), appData.length);

		System.arraycopy(messageSeqField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length), messageSeqField.length);

		System.arraycopy(trackField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + messageSeqField.length), trackField.length);

		System.arraycopy(floorIndicator, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + messageSeqField.length + trackField.length), floorIndicator.length);

		logger.debug("RTCP packet sent");
		return packet;
}

}
