package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//MCPT floor acknowledgement
public class McptFloorAck {

    /**
     * Builds an MCPT floor acknowledgement packet: a 12-byte RTCP APP header with name "MCPT" and
     * subtype 10, then the message type, source, track info and location fields.
     */
    private static final Logger logger = LogManager.getLogger(McptFloorDeny.class);

    private static final int rtcpHeaderSize = 8;
    private static final int rtcpPayloadType = 204;
    private static final String name = "MCPT";
    
    private byte setHeader(){
        //type sub field for type
        int mcptType = 10;
        //int sub field for version
        int rtcpVersion = 2;
        //int sub field for padding
        int padding = 0;
        // Shift the bits into the right position
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
        byte paddingByte = (byte) ((padding << 5) & 0x20);
        // Type 10 with version 2 gives a first byte of 0x8A; subtypes above 31 would be cut to
        // their low 5 bits.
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
    //message type
    private byte[] setMessageField(int messageTypeValue){
        int messageTypeId = 12;
        int messageTypeLength = 2;
        int messageSpare = 0;
        byte messageIDByte = (byte) (messageTypeId & 0xFF);
        byte messageLengthByte = (byte) (messageTypeLength & 0xFF);
        // Only the low 8 bits of the message type are kept; the spare byte is always zero and
        // keeps the field at 4 bytes.
        byte messageTypeByte = (byte) (messageTypeValue & 0xFF);
        byte messageSpareByte = (byte) (messageSpare & 0xFF);

        return new byte[] {messageIDByte, messageLengthByte, messageTypeByte, messageSpareByte};
    }

    //Source
    private byte[] setSourceField(int sourceValue){
        int sourceId = 10;
        int sourceLength = 2;
        byte sourceIDByte = (byte) (sourceId & 0xFF);
        byte sourceLengthByte = (byte) (sourceLength & 0xFF);
        // The source is written big-endian in 16 bits.
        byte sourceValueByte1 = (byte) ((sourceValue >> 8) & 0xFF);
        byte sourceValueByte2 = (byte) (sourceValue & 0xFF);

        return new byte[] {sourceIDByte, sourceLengthByte, sourceValueByte1, sourceValueByte2};
    }

    //Track Info
    private byte[] setTrackInfoField(String participantTypeValue){
        int trackInfoID = 11;
        int queueingCap = 0;
        int participantTypeLen = participantTypeValue.getBytes().length;

        // The participant type is padded to a multiple of 4 bytes: "abcdef" gains two nulls to
        // reach 8, while an empty value stays empty.
        if (participantTypeLen % 4 != 0){
            // pad participant type to a multiple of 4
            int remainder = 4 - participantTypeValue.getBytes().length % 4;
            int paddingLength = remainder;
            for (int i=0; i < paddingLength; i++){
                participantTypeValue = participantTypeValue + "\0";
            }
            participantTypeLen += paddingLength;
        }
        //now set length byte from the padded participant type length
        int trackInfoLength = 6 + participantTypeLen;
        byte[] participantTypeValueData = participantTypeValue.getBytes();
        byte[] trackInfo = new byte[2 + trackInfoLength];
        trackInfo[0] = (byte) trackInfoID;
        trackInfo[1] = (byte) trackInfoLength;
        trackInfo[2] = (byte) queueingCap;
        // This length byte also keeps only the low 8 bits.
        trackInfo[3] = (byte) participantTypeLen;
        System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);
        return trackInfo;
    }

    //Location
    private byte[] setLocationField(int locationType){
        int locationID = 19;
        int locationLength = 2;
        // The location value byte is fixed here; only the location type comes from the caller, and
        // only its low 8 bits are kept.
        int locationValue = 234;
        byte[] locationField = new byte[4];
        locationField[0] = (byte) locationID;
        locationField[1] = (byte) locationLength;
        locationField[2] = (byte) locationType;
        locationField[3] = (byte) (locationValue & 0xFF);
        return locationField;
    }

    /**
     * A null participant type throws NullPointerException.
     */
    public byte[] send(int ssrcValue, int messageTypeValue, int sourceValue, String participantTypeValue, int locationType) {
        // app name as bytes
        byte[] appData = name.getBytes();
        // set SSRC field (sender SSRC field) from RTCP packet field
        byte[] sSRCField = this.setByteSSRCName(ssrcValue);
        byte[] messageField = this.setMessageField(messageTypeValue);
        byte[] sourceField = this.setSourceField(sourceValue);
        byte[] trackInfoField = this.setTrackInfoField(participantTypeValue);
        byte[] locationField = this.setLocationField(locationType);
        // RTCP packet length = (header + payload length) / 4
        int totalRtcpLength = (rtcpHeaderSize + messageField.length + sourceField.length + trackInfoField.length + locationField.length) / 4;
        // set length value in byte array, LENGTH defined as (RTCP packet size/4)-1
        byte[] rtcpLength = this.setByteTotalLength(totalRtcpLength);
        // create byte array of correct length
        byte[] packet =new byte[rtcpHeaderSize + appData.length  + messageField.length + sourceField.length + trackInfoField.length + locationField.length];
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

        //end RTCP header fields, now add Floor message
        System.arraycopy(messageField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length, messageField.length);
        // Offsets add up the earlier fields' lengths from byte 12, so the copy order must match
        // the field order.
        System.arraycopy(sourceField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + messageField.length, sourceField.length);
        System.arraycopy(trackInfoField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length  + messageField.length + sourceField.length, trackInfoField.length);
        System.arraycopy(locationField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length  + messageField.length + sourceField.length + trackInfoField.length, locationField.length);

        logger.debug("RTCP packet sent");
        return packet;
    }

}
