/*
 * Builds one RTCP APP packet that denies a floor request and returns it as a byte array; the
 * caller has to transmit it. send asks each private helper for one encoded piece (SSRC, reject
 * cause, user ID, track info, floor indicator), computes the RTCP length word, and copies the
 * pieces after the common header and the MCPT name in a fixed order. The helpers share no state
 * and each returns a new array, so the order of their calls does not affect the output; only the
 * copy offsets in send set the wire order. Every piece comes out a multiple of four bytes, which
 * the word-based length depends on.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McptFloorDeny {
	private final static Logger logger = LogManager.getLogger(McptFloorDeny.class);
	/**
	 * Four-byte common header (first byte, payload type, length) plus the four-byte sender SSRC;
	 * the name is not included here and the length formula in send leaves it out.
	 */
	final static private int rtcpHeaderSize = 8;
    /**
     * Written as the second packet byte; the cast turns 204 into 0xCC.
     */
    final static private int rtcpPayloadType = 204;
    /**
     * Copied right after the SSRC; the length and buffer arithmetic in send only match when it
     * encodes to exactly four bytes.
     */
    final static private String name = "MCPT";
    
//    Common Header
    private byte setHeader() {
        // Version goes in the top two bits, the padding flag in bit 5 and this subtype in the low
        // five bits: 2<<6 is 0x80, padding adds nothing and subtype 3 gives 0x83.
        int mcptType = 3; //FloorDeny=3 [RTCP_APP=204]
        int rtcpVersion = 2;
        int padding = 0;// 0[32]
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
        byte paddingByte = (byte) ((padding << 5) & 0x20);
        byte mcptTypeByte = (byte) (mcptType & 0x1F);
        logger.debug("Common Header Values: {}, {}, {}",rtcpVersionByte,paddingByte,mcptTypeByte);
        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }
    
    /**
     * Big-endian split that keeps only the low 16 bits of the word count, e.g. 11 becomes 0x00,
     * 0x0B.
     */
    private byte[] setByteTotalLength(int value) {
        byte rtcpLengthByte1 = (byte) ((value>>8)&0xFF);
        byte rtcpLengthByte2 = (byte) (value&0xFF);
        logger.debug("Total RTCP Length:{},{}",rtcpLengthByte1,rtcpLengthByte2);
        return new byte[] {rtcpLengthByte1,rtcpLengthByte2};
    }
    
    private byte[] setByteSSRCName(int ssrc) {
    		// Network byte order, most significant byte first; a negative int keeps its bit
    		// pattern, e.g. 0x01020304 gives 01 02 03 04.
    		byte ssrcByte1 = (byte) ((ssrc>>24)&0xFF);
    		byte ssrcByte2 = (byte) ((ssrc>>16)&0xFF);
    		byte ssrcByte3 = (byte) ((ssrc>>8)&0xFF);
    		byte ssrcByte4 = (byte) (ssrc&0xFF);
        return new byte[] {ssrcByte1,ssrcByte2,ssrcByte3,ssrcByte4};
    }
    
    private byte[] setRejectCauseField(int rejectCauseValue) {
    		// Four-byte field: ID 2, length 2, then the cause as a big-endian 16-bit value; bits
    		// above 16 are dropped.
    		int rejectCauseFieldID = 2;
    		int rejectCauseLength = 2;
    		byte[] rejectCauseField = new byte[4];
    		rejectCauseField[0] = (byte)rejectCauseFieldID;
    		rejectCauseField[1] = (byte)rejectCauseLength;
    		rejectCauseField[2] = (byte)(rejectCauseValue >> 8);
    		rejectCauseField[3] = (byte)(rejectCauseValue);
        logger.debug("Reject Cause value:{},{},{}",rejectCauseField[0],rejectCauseField[1],rejectCauseField[2],rejectCauseField[3]);
    		return rejectCauseField;
    }
    
    private byte[] setUserIDField(String userIDString) {
    		int userFieldID = 6;
    		// Counted in platform-default-charset bytes, the same encoding used for the copy
    		// below, so the counted length and the copied bytes agree.
    		int origLen = userIDString.getBytes().length;
    		// pad with NULs so that ID + length + value ends on a 4-byte boundary
    		if(origLen%4 !=2) {
    			// Padding brings the value length to 2 mod 4, so ID byte + length byte + value
    			// fill whole words: remainder 0 adds 2, 1 adds 1, 3 adds 3. For example "sip:a@b"
    			// (7 bytes) gets 3 NULs, length 10, field 12 bytes.
    			int paddingLength = origLen%4==0?2:(origLen%4)%4;
    			origLen = origLen+paddingLength;
    			for(int i=0;i<paddingLength;i++) {
    				userIDString = userIDString+"\0";
    			}
    		}
    		byte[] userIdStrData = userIDString.getBytes();
    		byte[] userField = new byte[origLen+2];
    		userField[0] = (byte)userFieldID;
        // One byte holds the padded value length without the two header bytes, so the padded ID
        // must stay under 256 bytes.
        userField[1] = (byte)origLen;
        System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);
        logger.debug("UserField:{}",userField);
        return userField;
    }

    private byte[] setTrackInfoField(String participantTypeValue) {
    		int trackInfoID = 11;
    		int queueingCap = 1;
        int participantTypeLen = participantTypeValue.getBytes().length;
        if(participantTypeLen%4!=0) {
        		// Pads the type to the next multiple of four and leaves values that are already
        		// aligned as they are, e.g. "Normal" (6 bytes) gains 2 NULs and becomes 8.
        		int paddingLength = 4 - (participantTypeValue.getBytes().length%4);
        		for(int i=0;i<paddingLength;i++) {
        			participantTypeValue = participantTypeValue+"\0";
        		}
        		participantTypeLen = participantTypeLen+paddingLength;
        }
        // The length counts the queueing byte, the type-length byte, the padded type and four
        // trailing bytes left at zero; the array adds the ID and length bytes. For an 8-byte type:
        // length 14, array 16.
        int trackInfoLength = participantTypeLen+6;
        byte[] participantTypeValueData = participantTypeValue.getBytes();
        byte[] trackInfo = new byte[trackInfoLength+2];
        logger.debug("Track Length {}",trackInfoLength);
        trackInfo[0] = (byte)trackInfoID;
        trackInfo[1] = (byte)trackInfoLength;
        // Queueing capability is fixed at 1.
        trackInfo[2] = (byte)queueingCap;
        trackInfo[3] = (byte)participantTypeLen;
        System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);
        return trackInfo;
    }

    private byte[] setFloorIndicatorIDField(char floorIndicatorValueChar) {
    		int floorIndicatorFieldId = 13;
        int floorIndicatorLength = 2;
        int floorIndicatorValue;

        if (floorIndicatorValueChar == 'A') {
            floorIndicatorValue = 0x8000;
        } else if (floorIndicatorValueChar == 'B') {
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
            // Any other char, lowercase included, throws before send allocates the packet.
            throw new IllegalArgumentException("Invalid floor indicator value");
        }
        byte[] floorIndicatorValueData = new byte[2];
        floorIndicatorValueData[0] = (byte)((floorIndicatorValue>>8)&0xFF);
        floorIndicatorValueData[1] = (byte)(floorIndicatorValue);

        byte[] floorIndicator = new byte[floorIndicatorValueData.length+2];
        floorIndicator[0] = (byte) (floorIndicatorFieldId & 0xFF);
        floorIndicator[1] = (byte) (floorIndicatorLength & 0xFF);
        System.arraycopy(floorIndicatorValueData, 0, floorIndicator, 2, floorIndicatorValueData.length);
        return floorIndicator;
    }
    
    /**
     * Only builds the packet; a helper exception (bad indicator char, or NullPointerException from
     * getBytes on a null string) propagates before any buffer is filled.
     */
    public byte[] send(int ssrcValue,int rejectCauseValue,String userURIStr,String participantTypeValue,char floorIndicatorBit) {
    		byte[] appData = name.getBytes();
    		byte[] sSRCField = setByteSSRCName(ssrcValue);
    		byte[] rejectCauseField = setRejectCauseField(rejectCauseValue);
    		byte[] userField = setUserIDField(userURIStr);
    		byte[] trackField = setTrackInfoField(participantTypeValue);
    		byte[] floorIndicator = setFloorIndicatorIDField(floorIndicatorBit);
    		// RTCP length: packet size in 32-bit words minus one
    		int totalRtcpLength = (rtcpHeaderSize + userField.length + rejectCauseField.length + trackField.length + floorIndicator.length)/4;
        // Example: reject cause 4 + user 12 + track 16 + indicator 4 = 36; (8+36)/4 = 11, and the
        // 48-byte packet is 12 words.
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);
        // Adds the four name bytes that the length formula omits, so the size is 4*(length+1).
        byte[] packet = new byte[rtcpHeaderSize+appData.length+userField.length+rejectCauseField.length+trackField.length+floorIndicator.length];
        packet[0] = setHeader();
        packet[1] = (byte) rtcpPayloadType;
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
        // SSRC starts at byte 4, the name at 8 and the reject cause at 12; each later offset is
        // the sum of all earlier pieces, so inserting a field means changing every offset after it
        // as well as both size sums.
        System.arraycopy(sSRCField, 0, packet, 2+ rtcpLength.length, sSRCField.length);
        System.arraycopy(appData, 0, packet, 2+ rtcpLength.length+sSRCField.length, appData.length);
        System.arraycopy(rejectCauseField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length, rejectCauseField.length);
        System.arraycopy(userField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+rejectCauseField.length, userField.length);
        // The sum names userField before rejectCauseField, but addition order has no effect: track
        // sits after the user field.
        System.arraycopy(trackField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+userField.length+rejectCauseField.length, trackField.length);
        System.arraycopy(floorIndicator, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+userField.length+rejectCauseField.length+trackField.length, floorIndicator.length);
        logger.debug("RTCP packet sent");
        return packet;
    }
}
