/*
 * Builds an RTCP APP packet that grants the floor, adding duration, granted-participant SSRC,
 * priority and queue details to the header, name, user, track and floor-indicator pieces. send
 * encodes each argument through its own helper, adds up the piece sizes for the RTCP length word
 * and the buffer, then copies the pieces in a fixed order at offsets that are running totals. The
 * helpers keep no state; several are public, so one encoded field can be obtained on its own. Each
 * piece comes out a multiple of four bytes, which the word-count length relies on.
 */
package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class McptFloorGranted {
	private final static Logger logger = LogManager.getLogger(McptFloorGranted.class);
	/**
	 * Covers the four common-header bytes plus the four-byte sender SSRC; the four name bytes are
	 * added only to the buffer size.
	 */
	final static private int rtcpHeaderSize = 8;
    /**
     * Becomes 0xCC when cast into the second packet byte.
     */
    final static private int rtcpPayloadType = 204;
    /**
     * Placed after the SSRC; the length formula assumes it takes exactly four bytes.
     */
    final static private String name = "MCPT";
    
//    Common Header
    private byte setHeader() {
        // Subtype 1 in the low five bits, with version 2 in the top two, gives a first byte of
        // 0x81.
        int mcptType = 1; //FloorGranted=1 [RTCP_APP=204]
        int rtcpVersion = 2;
        int padding = 0;// 0[32]
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
        byte paddingByte = (byte) ((padding << 5) & 0x20);
        byte mcptTypeByte = (byte) (mcptType & 0x1F);
        logger.debug("Common Header Values: {}, {}, {}", rtcpVersionByte, paddingByte, mcptTypeByte);
        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }
    
    /**
     * Keeps the low 16 bits of the word count, high byte first.
     */
    private byte[] setByteTotalLength(int value) {
        byte rtcpLengthByte1 = (byte) ((value>>8)&0xFF);
        byte rtcpLengthByte2 = (byte) (value&0xFF);
        logger.debug("Total RTCP Length:{},{}",rtcpLengthByte1,rtcpLengthByte2);
        return new byte[] {rtcpLengthByte1,rtcpLengthByte2};
    }
    
    private byte[] setByteSSRCName(int ssrc) {
    		logger.debug("ssrc#########:{}", ssrc);
    		// Big-endian split of the sender SSRC into four bytes.
    		byte ssrcByte1 = (byte) ((ssrc>>24)&0xFF);
    		byte ssrcByte2 = (byte) ((ssrc>>16)&0xFF);
    		byte ssrcByte3 = (byte) ((ssrc>>8)&0xFF);
    		byte ssrcByte4 = (byte) (ssrc&0xFF);
        return new byte[] {ssrcByte1,ssrcByte2,ssrcByte3,ssrcByte4};
    }
    

    public byte[] setDurationField(int durationValue) {
        // ID 1, length 2, then the duration as a big-endian 16-bit value; e.g. 30 gives 01 02 00
        // 1E.
        int durationFieldID = 1;
        int durationLength = 2;

        byte[] durationField = new byte[4];
        durationField[0] = (byte) durationFieldID;
        durationField[1] = (byte) durationLength;
        durationField[2] = (byte)((durationValue >> 8) & 0xFF);
        durationField[3] = (byte)(durationValue & 0xFF);
        
        return durationField;
    }
    
    public byte[] setSSRCIDField(int ssrcValue) {
        // Eight bytes: ID 14, length 6, the SSRC most significant byte first, then two zero spare
        // bytes that keep the field word-aligned.
        int ssrcFieldId = 14;
        int ssrcLength = 6;
        int ssrcSpare = 0;
        byte[] ssrcOfParticipant = new byte[8];
        ssrcOfParticipant[0] = (byte) (ssrcFieldId & 0xFF);
        ssrcOfParticipant[1] = (byte) (ssrcLength & 0xFF);
        ssrcOfParticipant[2] = (byte)((ssrcValue >> 24) & 0xFF);
        ssrcOfParticipant[3] = (byte)((ssrcValue >> 16) & 0xFF);
        ssrcOfParticipant[4] = (byte)((ssrcValue >> 8) & 0xFF);
        ssrcOfParticipant[5] = (byte)(ssrcValue & 0xFF);
        ssrcOfParticipant[6] = (byte)(ssrcSpare & 0xFF);
        ssrcOfParticipant[7] = (byte)(ssrcSpare & 0xFF);
        
        return ssrcOfParticipant;
    }
    
    private byte[] setFloorPriorityField(int floorValue) {
        // Priority field with ID 0: only the low 8 bits of the value fit in byte 2 and byte 3 is a
        // zero spare, e.g. 5 gives 00 02 05 00.
        int floorID = 0;
        int floorLength = 2;
        int spare = 0;
        byte floorIDByte = (byte) (floorID&0xFF);
        byte floorLengthByte = (byte) (floorLength&0xFF);
        byte floorValueByte = (byte) (floorValue&0xFF);
        byte spareByte = (byte) spare;
        return new byte[]{floorIDByte,floorLengthByte,floorValueByte,spareByte};
    }
    
    private byte[] setUserIDField(String userIDString) {
		int userFieldID = 6;
		// Padding is computed on default-charset bytes, the same encoding that is later copied, so
		// declared and copied lengths agree.
		int origLen = userIDString.getBytes().length;
		// pad with NULs so that ID + length + value ends on a 4-byte boundary
		if(origLen%4 !=2) {
			// Rounds the value to 2 mod 4 so the whole field is word-aligned: 0 adds 2, 1 adds 1,
			// 3 adds 3; e.g. 10 bytes already fits and gets no padding, giving a 12-byte field.
			int paddingLength = origLen%4==0?2:(origLen%4)%4;
			origLen = origLen+paddingLength;
			for(int i=0;i<paddingLength;i++) {
				userIDString = userIDString+"\0";
			}
		}
		byte[] userIdStrData = userIDString.getBytes();
		byte[] userField = new byte[origLen+2];
		userField[0] = (byte)userFieldID;
        // Padded value length in one byte; the ID has to stay under 256 bytes after padding.
        userField[1] = (byte)origLen;
        System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);
        
        return userField;
    }
    
    public byte[] setQueueSizeField(int queueSizeValue) {
        // ID 7, length 2, queue size as big-endian 16 bits.
        int queueSizeFieldID = 7;
        int queueSizeLength = 2;

        byte[] queueSize = new byte[4];
        queueSize[0] = (byte) queueSizeFieldID;
        queueSize[1] = (byte) queueSizeLength;
        queueSize[2] = (byte)((queueSizeValue >> 8) & 0xFF);
        queueSize[3] = (byte)(queueSizeValue & 0xFF);
        
        return queueSize;
    }
    
    public byte[] setQueueSSRCField(int ssrcValue) {
        // Same layout as setSSRCIDField (ID 14, length 6, SSRC, two zero spares), built from the
        // queued participant's SSRC; send writes both, so ID 14 appears twice in the packet.
        int ssrcFieldId = 14;
        int ssrcLength = 6;
        int ssrcSpare = 0;
        byte[] ssrcOfParticipant = new byte[8];
        ssrcOfParticipant[0] = (byte) (ssrcFieldId & 0xFF);
        ssrcOfParticipant[1] = (byte) (ssrcLength & 0xFF);
        ssrcOfParticipant[2] = (byte)((ssrcValue >> 24) & 0xFF);
        ssrcOfParticipant[3] = (byte)((ssrcValue >> 16) & 0xFF);
        ssrcOfParticipant[4] = (byte)((ssrcValue >> 8) & 0xFF);
        ssrcOfParticipant[5] = (byte)(ssrcValue & 0xFF);
        ssrcOfParticipant[6] = (byte)((ssrcSpare >> 8) & 0xFF);
        ssrcOfParticipant[7] = (byte)(ssrcSpare & 0xFF);
        
        return ssrcOfParticipant;
    }
    
    public byte[] setQueuedUserField(String queuedUsersValue) {
        // ID 9, padded by the same 2-mod-4 rule as the user ID, e.g. a 5-byte list gets 1 NUL,
        // length 6, field 8 bytes.
        int queuedUserFieldID = 9;
        int origLen = queuedUsersValue.getBytes().length;
        if(origLen%4 !=2) {
			int paddingLength = origLen%4==0?2:(origLen%4)%4;
			origLen = origLen+paddingLength;
			for(int i=0;i<paddingLength;i++) {
				queuedUsersValue = queuedUsersValue+"\0";
			}
		}
		byte[] queuedUsersStrData = queuedUsersValue.getBytes();
		
        byte[] queuedUserFieldData = new byte[origLen+2];
        queuedUserFieldData[0] = (byte) queuedUserFieldID;
        queuedUserFieldData[1] = (byte) origLen;
        
        System.arraycopy(queuedUsersStrData, 0, queuedUserFieldData, 2, queuedUsersStrData.length);
        
        return queuedUserFieldData;
    }
    
    public byte[] setQueueInfoField(int queuePosiInfo, int queuePriLevel) {
        // ID 3, length 2, then queue position and priority level as one byte each, so each keeps
        // only its low 8 bits.
        int queueInfoFieldID = 3;
        int queueInfoLength = 2;
        byte[] queueInfoField = new byte[4];
        queueInfoField[0] = (byte) queueInfoFieldID;
        queueInfoField[1] = (byte) queueInfoLength;
        queueInfoField[2] = (byte) queuePosiInfo;
        queueInfoField[3] = (byte) queuePriLevel;
        
        return queueInfoField;
    }
    
    private byte[] setTrackInfoField(String participantTypeValue) {
		int trackInfoID = 11;
		int queueingCap = 1;
        // Length in default-charset bytes, matching the encoding used for the copy.
        int participantTypeLen = participantTypeValue.getBytes().length;
        if(participantTypeLen%4!=0) {
        		// Pads up to the next multiple of four; an aligned type such as 4 bytes gets none.
        		int paddingLength = 4 - (participantTypeValue.getBytes().length%4);
        		for(int i=0;i<paddingLength;i++) {
        			participantTypeValue = participantTypeValue+"\0";
        		}
        		participantTypeLen = participantTypeLen+paddingLength;
        }
        // Covers the queueing byte, the type-length byte, the type and four trailing zero bytes;
        // with an 8-byte type the array is 16.
        int trackInfoLength = participantTypeLen+6;
        byte[] participantTypeValueData = participantTypeValue.getBytes();
        byte[] trackInfo = new byte[trackInfoLength+2];
        trackInfo[0] = (byte)trackInfoID;
        trackInfo[1] = (byte)trackInfoLength;
        trackInfo[2] = (byte)queueingCap;
        trackInfo[3] = (byte)participantTypeLen;
        System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);
        
        return trackInfo;
    }
    
    private byte[] setFloorIndicatorIDField(char floorIndicatorValueChar) {
		int floorIndicatorFieldId = 13;
        int floorIndicatorLength = 2;
        int floorIndicatorValue;

        // One bit per letter from 'A' (0x8000) down to 'I' (0x0080); 'B' gives field bytes 13, 2,
        // 0x40, 0x00.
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
            // Any other char throws, so send fails before the packet buffer exists.
            throw new IllegalArgumentException("Invalid floor indicator value");
        }
        byte[] floorIndicatorValueData = new byte[2];
        floorIndicatorValueData[0] = (byte)((floorIndicatorValue >> 8) & 0xFF);
        floorIndicatorValueData[1] = (byte)floorIndicatorValue;
        byte[] floorIndicator = new byte[floorIndicatorValueData.length+2];
        floorIndicator[0] = (byte) (floorIndicatorFieldId & 0xFF);
        floorIndicator[1] = (byte) (floorIndicatorLength & 0xFF);
        System.arraycopy(floorIndicatorValueData, 0, floorIndicator, 2, floorIndicatorValueData.length);
        
        return floorIndicator;
    }
    
    public byte[] send(int ssrcValue,int durationValue,int ssrcIdValue,int floorValue,String userIdStrData,int queueSizeValue,
    		int queuedSsrcValue,String queuedUsersValue,int queuePosiInfo,int queuePriLevel,String participantTypeValue
    		,char floorIndicatorBit){
    	// Twelve inputs are encoded in turn; a null string or a bad indicator char throws here and
    	// no packet is returned.
    	byte[] appData = name.getBytes();
		byte[] sSRCField = setByteSSRCName(ssrcValue);
		byte[] durationField = setDurationField(durationValue);
		byte[] ssrcIDField = setSSRCIDField(ssrcIdValue);
		byte[] floorPriorityField = setFloorPriorityField(floorValue);
		byte[] userField = setUserIDField(userIdStrData);
		byte[] queueSizeField = setQueueSizeField(queueSizeValue);
		byte[] queuedSSRCField = setQueueSSRCField(queuedSsrcValue);
		byte[] queuedUsersField = setQueuedUserField(queuedUsersValue);
		byte[] queueInfoField = setQueueInfoField(queuePosiInfo, queuePriLevel);
		byte[] trackField = setTrackInfoField(participantTypeValue);
		byte[] floorIndicator = setFloorIndicatorIDField(floorIndicatorBit);
		
		// RTCP length: packet size in 32-bit words minus one
		int totalRtcpLength = (rtcpHeaderSize+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length
				+trackField.length+queueSizeField.length+queuedSSRCField.length+queuedUsersField.length+queueInfoField.length
				+floorIndicator.length)/4;
        // Example: duration 4 + SSRC ID 8 + priority 4 + user 12 + queue size 4 + queued SSRC 8 +
        // queued users 8 + queue info 4 + track 16 + indicator 4 = 72; (8+72)/4 = 20 for an
        // 84-byte, 21-word packet.
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);
        // Same sum plus the four name bytes, so the buffer is 4*(length+1) bytes.
        byte[] packet = new byte[rtcpHeaderSize+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+
        						userField.length+trackField.length+queueSizeField.length+queuedSSRCField.length+queuedUsersField.length+
        						queueInfoField.length+floorIndicator.length];
        packet[0] = setHeader();
        packet[1] = (byte) rtcpPayloadType;
        
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
        // SSRC at byte 4, name at 8, duration at 12, SSRC ID at 16, priority at 24, then the user
        // field at 28; each offset adds every earlier piece, so a new or reordered field must be
        // reflected in every later offset and both size sums.
        System.arraycopy(sSRCField, 0, packet, 2+ rtcpLength.length, sSRCField.length);
        System.arraycopy(appData, 0, packet, 2+ rtcpLength.length+sSRCField.length, appData.length);
        System.arraycopy(durationField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length, durationField.length);
        System.arraycopy(ssrcIDField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length, ssrcIDField.length);
        System.arraycopy(floorPriorityField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length, floorPriorityField.length);
        System.arraycopy(userField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length, userField.length);
        System.arraycopy(queueSizeField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length, queueSizeField.length);
        System.arraycopy(queuedSSRCField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length+queueSizeField.length, queuedSSRCField.length);
        System.arraycopy(queuedUsersField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length+queueSizeField.length+queuedSSRCField.length, queuedUsersField.length);
        System.arraycopy(queueInfoField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length+queueSizeField.length+queuedSSRCField.length+queuedUsersField.length, queueInfoField.length);
        // Track follows queue info, and the floor indicator closes the packet, ending exactly at
        // the buffer's last byte.
        System.arraycopy(trackField, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length+queueSizeField.length+queuedSSRCField.length+queuedUsersField.length+queueInfoField.length, trackField.length);
        System.arraycopy(floorIndicator, 0, packet, 2+ rtcpLength.length+sSRCField.length+appData.length+durationField.length+ssrcIDField.length+floorPriorityField.length+userField.length+queueSizeField.length+queuedSSRCField.length+queuedUsersField.length+queueInfoField.length+trackField.length, floorIndicator.length);
		logger.debug("RTCP packet sent:{}",packet);
		
		return packet;    	
    }
}
