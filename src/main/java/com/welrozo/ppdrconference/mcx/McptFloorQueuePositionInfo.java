/*
 * Assembles an RTCP application-defined packet of payload type 204, name "MCPT" and subtype 9 that
 * reports a queue position. It carries user ID, floor priority, queued user, queue info, track
 * info and floor indicator fields, in that order. send builds each ID-length-value block through
 * its own helper, sums the block sizes for the length word and the buffer, and copies them after
 * the header byte, payload type, length and SSRC. The two public field helpers can also be called
 * on their own, and no helper shares state with another.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McptFloorQueuePositionInfo  {

	private static final Logger logger = LogManager.getLogger(McptFloorQueuePositionInfo.class);

	private static final int rtcpHeaderSize = 8;
	private static final int rtcpPayloadType = 204;

	private static final String name  = "MCPT";


	/**
	 * 0x80 | 0x09 gives header byte 0x89.
	 */
	private byte setHeader() {

		int mcptType = 9;
		int rtcpVersion = 2;
		int padding = 0;


		byte rtcpVersionByte = (byte)((rtcpVersion << 6) & 0xC0);
		byte paddingByte = (byte)((padding << 5) & 0x20);
		byte mcptTypeByte = (byte)(mcptType & 0x1F);

		return (byte)(rtcpVersionByte | paddingByte | mcptTypeByte);
	}

	/**
	 * Keeps only the low 16 bits, big-endian, so 12 becomes {0x00, 0x0C}.
	 */
	private byte[] setByteTotalLength(int value) {

		byte rtcpLengthByte1 = (byte)((value >> 8) & 0xFF);
		byte rtcpLengthByte2 = (byte)(value & 0xFF);

		return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
	}

	/**
	 * Writes the SSRC most significant byte first.
	 */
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
		int userFieldID = 6;
		int origLen = userIDString.getBytes().length;

		// Add null padding so that the length is 2 modulo 4
		if (origLen % 4 != 2) {
			// Padding by the remainder itself works because 1 + 1 = 2 and 3 + 3 = 6, both 2 modulo
			// 4. So "alice" (5 bytes, remainder 1) becomes 6 bytes and an 8-byte block.
			int remainder = origLen % 4;
			int paddingLength = (remainder == 0) ? 2 : remainder;
			origLen += paddingLength;
			for (int i = 0; i < paddingLength; i++) {
				userIDString += "\0";
			}
		}

		byte[] userIdStrData = userIDString.getBytes();

		// The block is 2 header bytes plus text that is 2 modulo 4, so its total length is always
		// a multiple of 4.
		byte[] userField = new byte[2 + origLen];

		userField[0] = (byte) userFieldID;
		userField[1] = (byte) (origLen);

		System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);

		return userField;
	}


	/**
	 * Always a 4-byte block: ID 0, length 2, the priority's low byte, then a zero spare byte. A
	 * priority of 300 would store 0x2C.
	 */
	private byte[] setFloorPriorityField(int floorValue)
	{
		int floorID = 0;
		int floorLength = 2;
		int spare = 0;
		byte floorIDByte = (byte)(floorID & 0xFF);
		byte floorLengthByte = (byte)(floorLength & 0xFF);
		byte floorValueByte = (byte)(floorValue & 0xFF);
		byte spareByte = (byte)(spare);
		return new byte[]{
			floorIDByte,
			floorLengthByte,
			floorValueByte,
			spareByte
		};
	}



	/**
	 * Pads and frames the queued-user text the same way as the user ID, under ID 0x09. So "bob" (3
	 * bytes) gains 3 NULs and becomes an 8-byte block.
	 */
	public byte[] setQueuedUserField(String queuedUsersValue)
	{
		int queuedUserFieldID = 0x09;
		int origLen = queuedUsersValue.getBytes().length;

		// Add null padding so that the length is 2 modulo 4
		if (origLen % 4 != 2) {
			int remainder = origLen % 4;
			int paddingLength = (remainder == 0) ? 2 : remainder;
			origLen += paddingLength;
			for (int i = 0; i < paddingLength; ++i) {
				queuedUsersValue += "\0";
			}
		}

		byte[] queuedUsersStrData = queuedUsersValue.getBytes();

		byte[] queuedUserFieldData = new byte[2 + origLen];

		queuedUserFieldData[0] = (byte) queuedUserFieldID;
		queuedUserFieldData[1] = (byte) (origLen);

		System.arraycopy(queuedUsersStrData, 0, queuedUserFieldData, 2, queuedUsersStrData.length);

		return queuedUserFieldData;
	}



    /**
     * Queue position and priority level are each cut to their low byte, so position 260 is sent as
     * 4.
     */
    public byte[] setQueueInfoField(int queuePosiInfo, int queuePriLevel)
	{
        int queueInfoFieldID = 0x03;
        int queueInfoLength = 2;

        byte[] queueInfoField = new byte[4];
        queueInfoField[0] = (byte)(queueInfoFieldID & 0xFF);
        queueInfoField[1] = (byte)(queueInfoLength & 0xFF);
        queueInfoField[2] = (byte)(queuePosiInfo);
        queueInfoField[3] = (byte)(queuePriLevel);

        return queueInfoField;
    }





 // ***************  TRACK INFO   **************
	private byte[] setTrackInfoField (String participantTypeValue)
	{
		// Declared length is the padded text plus 6, and the array adds 2 more. So "ab" yields 12
		// bytes with the last four left zero.
		int trackInfoID = 11;
		int queueingCap = 1;
		int participantTypeLen = participantTypeValue.getBytes().length;

		// if participantTypeLen is not divisible by 4 then add padding
		if (participantTypeLen % 4 != 0)
		{
			// Rounds up to the next multiple of 4; for example, 5 bytes gain 3 NULs.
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




	/**
	 * Every field block is built before any size is computed. So a bad floor indicator or a null
	 * string argument ends the call with an exception and no packet.
	 */
	public byte[] send (int ssrcValue, String userIdStrData, int floorIdValue, String queuedUsersValue, int queuePosiInfo, int queuePriLevel, String participantTypeValue, char floorIndicatorBit) {

		byte[] appData = name.getBytes();

		byte[] sSRCField = setByteSSRCName(ssrcValue);

		byte[] userField = setUserIDField(userIdStrData);

		byte[] floorPriorityField = setFloorPriorityField(floorIdValue);

		byte[] queuedUsersField = setQueuedUserField(queuedUsersValue);

		byte[] queueInfoField = setQueueInfoField(queuePosiInfo, queuePriLevel);

		byte[] trackField = setTrackInfoField(participantTypeValue);


		byte[] floorIndicator = setFloorIndicatorIDField(floorIndicatorBit);


		// Leaves out the 4-byte name and drops any remainder. With "alice", "bob" and "ab" this is
		// (8 + 8 + 4 + 8 + 4 + 12 + 4) / 4 = 12.
		int totalRtcpLength = (rtcpHeaderSize
									+ userField.length
									+ floorPriorityField.length
									+ queuedUsersField.length
									+ queueInfoField.length
									+ trackField.length
									+ floorIndicator.length
									)
									/ 4;

		byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

		// Counts the name as well, so that example allocates 52 bytes.
		byte[] packet = new byte[rtcpHeaderSize
									+ appData.length
									+ userField.length
									+ floorPriorityField.length
									+ queuedUsersField.length
									+ queueInfoField.length
									+ trackField.length
									+ floorIndicator.length];

		packet[0] = setHeader();
		packet[1] = (byte)(rtcpPayloadType & 0xFF);

		System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);

		System.arraycopy(sSRCField, 0, packet, (2 + rtcpLength.length), sSRCField.length);

		System.arraycopy(appData, 0, packet, (2+rtcpLength.length + sSRCField.length), appData.length);

		// Offsets are running sums of the earlier blocks, so in that example the user block starts
		// at 12 and the floor indicator at 48. Inserting a field means changing the length sum,
		// the allocation and every later offset.
		System.arraycopy(userField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length), userField.length);

		System.arraycopy(floorPriorityField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + userField.length), floorPriorityField.length);

		System.arraycopy(queuedUsersField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + userField.length + floorPriorityField.length), queuedUsersField.length);

        System.arraycopy(queueInfoField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + userField.length + floorPriorityField.length + queuedUsersField.length), queueInfoField.length);

		System.arraycopy(trackField, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + userField.length + floorPriorityField.length + queuedUsersField.length + queueInfoField.length), trackField.length);

		System.arraycopy(floorIndicator, 0, packet, (2 + rtcpLength.length + sSRCField.length + appData.length + userField.length + floorPriorityField.length + queuedUsersField.length + queueInfoField.length + trackField.length), floorIndicator.length);

		logger.debug("RTCP Packet Sent");
		return packet;
}

}
