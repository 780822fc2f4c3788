package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//MCPC- MC Protocol Connect
public class MCPCConnect {

    /**
     * Builds an MCPC connect packet as a byte array: a 12-byte RTCP APP header (first byte, packet
     * type, length, SSRC, four-byte name) followed by six fields, each padded to a multiple of 4
     * bytes. The caller gets the array back; nothing is transmitted here.
     */
    private static final Logger logger = LogManager.getLogger(MCPCConnect.class);

    private static final int rtcpHeaderSize = 8;
    /**
     * 204 is the RTCP APP packet type; cast to byte it reads as -52 but keeps the bit pattern
     * 0xCC.
     */
    private static final int rtcpPayloadType = 204;
    private static final String name = "MCPC";
    
    private byte setHeader(){
        //type sub field for type
        int mcptType = 0;
        //int sub field for version
        int rtcpVersion = 2;
        //int sub field for padding
        int padding = 0;
        // Shift the bits into the right position
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
        // With version 2, padding 0 and type 0 the first byte is 0x80; the masks keep each value
        // inside its own bits, so a type above 31 cannot spill into the version bits.
        byte paddingByte = (byte) ((padding << 5) & 0x20);
        byte mcptTypeByte = (byte) (mcptType & 0x1F);
        //byte now joins each field to create the first byte
        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }

    private byte[] setByteTotalLength(int value) {
        // Octets (byte 2 and 3) is RTCP length as 2^8 + 2^0
        byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
        byte rtcpLengthByte2 = (byte) (value & 0xFF);
        return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
    }

    private byte[] setByteSSRCName(int ssrc) {
        // SSRC of sender is returned in byte 4 to 7
        byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
        byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
        byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
        byte ssrcByte4 = (byte) (ssrc & 0xFF);
        return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
    }
    
    //media stream field
     private static byte[] setMCPTTMediaStream(int mediaControlChannelValue){
        // Fixed 4-byte field; only the low 8 bits of the control channel value are kept.
        int mediaStreamID = 0;
        int mediaStreamLength = 2;
        int mediaStreamValue = 5;
        byte[] mediaStreamField = new byte[4];
        mediaStreamField[0] = (byte) mediaStreamID;
        mediaStreamField[1] = (byte) mediaStreamLength;
        mediaStreamField[2] = (byte) mediaStreamValue;
        mediaStreamField[3] = (byte) mediaControlChannelValue;
        return mediaStreamField;
    }
    
    //session field
    private static byte[] setMCPTTSessionField(String mcpttSessionIDStr){
        int mcpttSessionFieldID = 1;
        int sessionType = 1;
        // Lengths are counted in encoded bytes from getBytes(), not in characters; a null ID
        // throws NullPointerException.
        int origLen = mcpttSessionIDStr.getBytes().length;

        // Padding leaves the ID at one more than a multiple of 4, so with the ID, length and type
        // bytes the field is a multiple of 4: "abcd" gains one null, giving length byte 6 and an
        // 8-byte field. An empty ID becomes a single null and a 4-byte field.
        if (origLen % 4 == 0){
            // ID, length and session type bytes make 3, so a single null character brings the field to a multiple of 4
            mcpttSessionIDStr = mcpttSessionIDStr + "\0";
            origLen = mcpttSessionIDStr.getBytes().length;
            
        } else if (origLen % 4 == 1){
            // already aligned with the 3 admin bytes
            // no change
        } else {
            // Only two other options remaining
            // calc remainder
            int remainder = origLen % 4;
            // pad to one more than a multiple of 4
            int paddingLength = 5 - remainder;
            // Remainder 2 pads 3 and remainder 3 pads 2, and both end 5 bytes past a multiple of
            // 4.
            for (int i=0; i < paddingLength; i++){
                mcpttSessionIDStr = mcpttSessionIDStr + "\0";
            }
            origLen = mcpttSessionIDStr.getBytes().length;

        }
        //now set length byte, which also counts the session type byte
        int mcpttSessionIDLength = origLen + 1;
        byte[] mcpttSessionIdStrData = mcpttSessionIDStr.getBytes();
        byte[] mcpttSessionField = new byte[2 + mcpttSessionIDLength];
        mcpttSessionField[0] = (byte) mcpttSessionFieldID;
        // The length byte keeps only the low 8 bits, so the padded ID plus the type byte must stay
        // below 256.
        mcpttSessionField[1] = (byte) mcpttSessionIDLength;
        mcpttSessionField[2] = (byte) sessionType;
        // ID bytes start at offset 3, after the ID, length and session type bytes.
        System.arraycopy(mcpttSessionIdStrData, 0, mcpttSessionField, 3, mcpttSessionIdStrData.length);
        return mcpttSessionField;
    }
    //warning
    private static byte[] setMCPTTWarning(String warningText){
        int warningID = 2;
        int origLen = warningText.getBytes().length;
        // Padding by the remainder itself works because doubling 1 or 3 gives 2 modulo 4. A 1-byte
        // text pads to 2, a 3-byte text to 6, and a 4-byte text to 6; the two leading bytes then
        // make the field a multiple of 4.
        if (origLen % 4 == 2){
            // ID and length bytes complete the alignment, no padding needed
        } else {
            // calc remainder
            int remainder = origLen % 4;
            // pad to two more than a multiple of 4
            int paddingLength = remainder;
            if (remainder == 0){
                paddingLength = 2;
            }
            origLen = origLen + paddingLength;
            for (int i=0; i < paddingLength; i++){
                warningText = warningText + "\0";
            }
        }
        
        byte[] warningTextData = warningText.getBytes();
        byte[] warningField = new byte[2 + origLen];
        warningField[0] = (byte) warningID;
        // Only the low 8 bits of the padded length fit in this byte.
        warningField[1] = (byte) origLen;
        System.arraycopy(warningTextData, 0, warningField, 2, warningTextData.length);
        return warningField;
    }
    
    //group identity
    private static byte[] setMCPTTGroupIdentity(String mcpttGroupIDStr){
        int mcpttGroupFieldID = 3;
        int origLen = mcpttGroupIDStr.getBytes().length;
        // Same padding rule as the warning field: "grp1" gains two nulls and makes an 8-byte
        // field.
        if (origLen % 4 == 2){
            // ID and length bytes complete the alignment, no padding needed
        } else {
            // calc remainder
            int remainder = origLen % 4;
                // pad to two more than a multiple of 4
                int paddingLength = remainder;
            if (remainder == 0){
                paddingLength = 2;
            }
            origLen = origLen + paddingLength;
            for (int i=0; i < paddingLength; i++){
                mcpttGroupIDStr = mcpttGroupIDStr + "\0";
            }
        }
        byte[] mcpttGroupIDStrData = mcpttGroupIDStr.getBytes();
        byte[] mcpttGroupField = new byte[2 + origLen];
        mcpttGroupField[0] = (byte) mcpttGroupFieldID;
        mcpttGroupField[1] = (byte) origLen;
        System.arraycopy(mcpttGroupIDStrData, 0, mcpttGroupField, 2, mcpttGroupIDStrData.length);
        return mcpttGroupField;
    }

    //answer state
    private static byte[] setMCPTTAnswer(int answerState){
        int answerStateID = 4;
        int answerStateLength = 2;
        byte[] answerStateField = new byte[4];
        answerStateField[0] = (byte) answerStateID;
        answerStateField[1] = (byte) answerStateLength;
        // The answer state is written big-endian in 16 bits; higher bits are dropped.
        answerStateField[2] = (byte) ((answerState >> 8) & 0xFF);
        answerStateField[3] = (byte) (answerState & 0xFF);
        return answerStateField;
    }

    //inviting user
    private static byte[] setMCPTTInvite(String invitingMcpttUserID){
        int invitingMcpttID = 5;
        int origLen = invitingMcpttUserID.getBytes().length;
        // Same padding rule as the warning field; an empty ID becomes two nulls and a 4-byte
        // field.
        if (origLen % 4 == 2){
            // ID and length bytes complete the alignment, no padding needed
        } else {
            // calc remainder
            int remainder = origLen % 4;
            // pad to two more than a multiple of 4
            int paddingLength = remainder;
            if (remainder == 0){
                paddingLength = 2;
            }
            origLen = origLen + paddingLength;
            for (int i=0; i < paddingLength; i++){
                invitingMcpttUserID = invitingMcpttUserID + "\0";
            }
        }
        byte[] invitingMcpttData = invitingMcpttUserID.getBytes();
        byte[] invitingMcpttField = new byte[2 + origLen];
        invitingMcpttField[0] = (byte) invitingMcpttID;
        invitingMcpttField[1] = (byte) origLen;
        System.arraycopy(invitingMcpttData, 0, invitingMcpttField, 2, invitingMcpttData.length);
        return invitingMcpttField;
    }

    /**
     * A null string argument throws NullPointerException before the packet array is built.
     */
    public byte[] send(int ssrcValue, String mcpttSessionIDStr, String mcpttGroupIDStr, int mediaControlChannelValue, String warningText, int answerState, String invitingMcpttUserID, String pckIMessageKey) {
        // app name as bytes
        byte[] appData = name.getBytes();
        // set SSRC field (sender SSRC field) from RTCP packet field
        byte[] sSRCField = this.setByteSSRCName(ssrcValue);
        byte[] mcpttSessionField = this.setMCPTTSessionField(mcpttSessionIDStr);
        byte[] mcpttGroupField = this.setMCPTTGroupIdentity(mcpttGroupIDStr);
        byte[] mcpttMediaStreamField = this.setMCPTTMediaStream(mediaControlChannelValue);
        byte[] warningTextField = this.setMCPTTWarning(warningText);
        byte[] answerField = this.setMCPTTAnswer(answerState);
        byte[] invitingUserField = this.setMCPTTInvite(invitingMcpttUserID);
        // RTCP packet length = (header + payload length) / 4
        int totalRtcpLength = (rtcpHeaderSize +   mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length + answerField.length + invitingUserField.length) / 4;
        // set length value in byte array, LENGTH defined as (RTCP packet size/4)-1
        byte[] rtcpLength = this.setByteTotalLength(totalRtcpLength);
        // create byte array of correct length
        byte[] packet =new byte[rtcpHeaderSize + appData.length  + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length + answerField.length + invitingUserField.length];
        // byte 0: version, padding and subtype
        packet[0] = this.setHeader();
        // byte 1: packet type
        packet[1] = (byte)rtcpPayloadType;
        // bytes 2 to 3: length
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
        // bytes 4 to 7: SSRC
        System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
        // bytes 8 to 11: APP name

        System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
        
        
        //end RTCP header fields, now add MCPC fields

        System.arraycopy(mcpttSessionField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length, mcpttSessionField.length);
        // Fields start at byte 12, right after the name. Each offset adds the lengths of all
        // earlier fields, so moving one copy means changing every later offset.
        System.arraycopy(mcpttGroupField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length, mcpttGroupField.length);
        System.arraycopy(mcpttMediaStreamField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length, mcpttMediaStreamField.length);
        System.arraycopy(warningTextField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length, warningTextField.length);
        System.arraycopy(answerField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length, answerField.length);
        System.arraycopy(invitingUserField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length + answerField.length, invitingUserField.length);

        logger.debug("RTCP packet sent");
        return packet;
    }

}
