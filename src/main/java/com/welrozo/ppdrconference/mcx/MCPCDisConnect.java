package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//MCPC- MC Protocol Disconnect
public class MCPCDisConnect {

    /**
     * Builds an MCPC disconnect packet: the same 12-byte RTCP APP header as connect but with
     * subtype 1, followed only by the session field.
     */
    private static final Logger logger = LogManager.getLogger(MCPCDisConnect.class);

    private static final int rtcpHeaderSize = 8;
    private static final int rtcpPayloadType = 204;
    private static final String name = "MCPC";
    
    private byte setHeader(){
        //type sub field for type
        int mcptType = 1;
        //int sub field for version
        int rtcpVersion = 2;
        //int sub field for padding
        int padding = 0;
        // Shift the bits into the right position
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
        // Type 1 with version 2 gives a first byte of 0x81.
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
    
    //session field
    private static byte[] setMCPTTSessionField(String mcpttSessionIDStr){
        int mcpttSessionFieldID = 1;
        int sessionType = 1;
        int origLen = mcpttSessionIDStr.getBytes().length;

        // Same padding as the connect session field, so the field is always a multiple of 4: a
        // 6-byte ID gains three nulls, giving length byte 10 and a 12-byte field.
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
        // Only the low 8 bits fit, so the padded ID plus the type byte must stay below 256.
        mcpttSessionField[1] = (byte) mcpttSessionIDLength;
        mcpttSessionField[2] = (byte) sessionType;
        System.arraycopy(mcpttSessionIdStrData, 0, mcpttSessionField, 3, mcpttSessionIdStrData.length);
        return mcpttSessionField;
    }

    /**
     * A null session ID throws NullPointerException.
     */
    public byte[] send(int ssrcValue, String mcpttSessionIDStr) {
        // app name as bytes
        byte[] appData = name.getBytes();
        // set SSRC field (sender SSRC field) from RTCP packet field
        byte[] sSRCField = this.setByteSSRCName(ssrcValue);
        byte[] mcpttSessionField = this.setMCPTTSessionField(mcpttSessionIDStr);
        // RTCP packet length = (header + payload length) / 4
        int totalRtcpLength = (rtcpHeaderSize + mcpttSessionField.length) / 4;
        // set length value in byte array, LENGTH defined as (RTCP packet size/4)-1
        byte[] rtcpLength = this.setByteTotalLength(totalRtcpLength);
        // create byte array of correct length
        byte[] packet =new byte[rtcpHeaderSize + appData.length + mcpttSessionField.length];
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
        
        
        //end RTCP header fields, now add session field

        System.arraycopy(mcpttSessionField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length, mcpttSessionField.length);

        logger.debug("RTCP packet sent");
        return packet;
    }

}
