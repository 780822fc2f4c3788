/*
 * Builds the bytes of an RTCP APP packet with payload type 204 and the name "MCV0" that releases a
 * transmission and carries only a user ID element and a transmission indicator element. send calls
 * each builder once, derives the length word from their sizes and copies them after the 12-byte
 * common part. Only static constants are held, so no state carries between calls.
 */
package com.welrozo.ppdrconference.mcx.mcvideo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

    public class TransmissionRelease {
    private static final Logger logger = LogManager.getLogger(TransmissionRelease.class);

    /**
     * Covers the 4-byte fixed header plus the 4-byte SSRC; the name bytes are added separately.
     */
    private static final int rtcpHeaderSize = 8;
    private static final int rtcpPayloadType = 204;

    /**
     * Four bytes placed at offsets 8-11 of the packet.
     */
    private static final String name = "MCV0";

    private byte setHeader(){
        int mcptType = 2;
        int rtcpVersion = 2;
        int padding = 0;

        byte rtcpVersionByte = (byte)(rtcpVersion << 6 & 0xC0);
        byte paddingByte = (byte)(padding << 5 & 0x20);
        byte mcptTypeByte = (byte)(mcptType);

        // Version 2 gives 0x80 and subtype 2 fills the low bits, so this byte is 0x82.
        byte newHeader = (byte)(rtcpVersionByte | paddingByte | mcptTypeByte);

        return newHeader;
    }

    private byte[] setByteTotalLength(int value){

        // Keeps only the low 16 bits, high byte first; for example, 5 becomes {0x00, 0x05}.
        byte rtcpLengthByte1 =((byte) (value >> 8 & 0xFF));
        byte rtcpLengthByte2 = ((byte) (value & 0xFF));

        return new byte []{rtcpLengthByte1 , rtcpLengthByte2};
    }

    private byte[] setByteSSRCName(int ssrc){

        // The SSRC is written in network byte order, most significant byte first.
        byte ssrcByte1 =((byte) ((ssrc >> 24) & 0xFF));
        byte ssrcByte2 =((byte) ((ssrc >> 16) & 0xFF));
        byte ssrcByte3 =((byte) ((ssrc >> 8)  & 0xFF));
        byte ssrcByte4 =((byte) (ssrc & 0xFF));


        return new byte []{ssrcByte1, ssrcByte2, ssrcByte3 , ssrcByte4};
    }


    //User ID Field
    private byte[] setUserIDField(String userIDString){
        int userFieldID = 6;
        int pad;
        int origLen = userIDString.getBytes().length;
        // The string is padded to a byte length of 4k+2 so that, with the 2-byte prefix, the
        // element is a multiple of 4. For example, a 10-byte ID is already 4k+2 and gives a
        // 12-byte element, while a 7-byte ID gets 3 NULs.
        if(origLen%4 !=2){
            if(origLen%4 == 0){
                pad = 2;
            }else {
                pad = origLen%4;
            }
            for(int i=0; i<pad; i++){
                userIDString = userIDString +"\0";
            }
            origLen = origLen + pad;
        }

        byte[] userIdStrData = userIDString.getBytes();
        byte[] userField =new byte[2+origLen];
        userField [0] = (byte)userFieldID;
        userField [1] = (byte)origLen;

        System.arraycopy(userIdStrData,0, userField,2, userIdStrData.length);

        return userField;
    }

    //Transmission Indicator ID
    private byte[] setTransmissionIndicatorIDField(char transmissionIndicatorValueChar){

        int transmissionIndicatorFieldId = 13 ;
        int transmissionIndicatorLength = 2 ;
        int transmissionIndicatorValue;
        // Each letter from A to E selects one bit, from 0x8000 down to 0x0800; any other character
        // throws IllegalArgumentException.
        if(transmissionIndicatorValueChar == 'A' ){
            transmissionIndicatorValue = 0x8000;
        }else if (transmissionIndicatorValueChar == 'B'){
            transmissionIndicatorValue = 0x4000;
        }else if (transmissionIndicatorValueChar == 'C'){
            transmissionIndicatorValue = 0x2000;
        }else if (transmissionIndicatorValueChar == 'D'){
            transmissionIndicatorValue = 0x1000;
        }else if (transmissionIndicatorValueChar == 'E'){
            transmissionIndicatorValue = 0x0800;
        }else{
            throw new IllegalArgumentException("Invalid floor indicator value");
        }
        byte[] transmissionIndicatorValueData =new byte[2];
        transmissionIndicatorValueData[0] =(byte)((transmissionIndicatorValue >>8) &0xFF);
        transmissionIndicatorValueData[1] =(byte)(transmissionIndicatorValue & 0xFF);

        byte[] transmissionIndicator = new byte[2+transmissionIndicatorValueData.length];

        transmissionIndicator[0] = (byte)(transmissionIndicatorFieldId & 0xFF);
        transmissionIndicator[1] = (byte)(transmissionIndicatorLength & 0xFF);

        System.arraycopy(transmissionIndicatorValueData,0, transmissionIndicator, 2, transmissionIndicatorValueData.length);

        return transmissionIndicator;
    }

    /**
     * Both elements are built before allocation, so a bad indicator letter or a null user string
     * fails before any packet exists.
     */
    public byte[] send(int ssrcValue,String userIDVal, char transmissionIndicatorVal){

        byte[] appData = name.getBytes();
        byte[] sSRCField = setByteSSRCName(ssrcValue);

        byte[] userField = setUserIDField(userIDVal);
        byte[] transmissionIndicator = setTransmissionIndicatorIDField(transmissionIndicatorVal);

        // The length is in words minus one, since the 4 name bytes are left out of the sum. With
        // an 8-byte user element, (8+8+4)/4 = 5, and the 24-byte packet is 6 words.
        int totalRtcpLength =
                (rtcpHeaderSize  + userField.length
                        + transmissionIndicator.length)/4;

        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

        byte[] packet = new byte[rtcpHeaderSize + appData.length
                + userField.length + transmissionIndicator.length];

        // The layout is: byte 0 header, byte 1 type, bytes 2-3 length, 4-7 SSRC, 8-11 name, user
        // element from byte 12, and the indicator last.
        packet [0] = setHeader();
        packet [1] = (byte)rtcpPayloadType;

        System.arraycopy(rtcpLength ,0, packet ,2, rtcpLength. length);
        System.arraycopy(sSRCField  ,0, packet ,2 + rtcpLength .length, sSRCField.length);
        System.arraycopy(appData,0, packet, 2+ rtcpLength.length + sSRCField.length, appData.length);

        System.arraycopy(userField  ,0, packet ,2 + rtcpLength.length +
                sSRCField.length + appData.length, userField.length);
        System.arraycopy(transmissionIndicator  ,0, packet ,2 + rtcpLength.length + sSRCField.length
                + appData.length + userField.length, transmissionIndicator.length);

        logger.debug("RTCP packet sent");

      return packet;

    }
}
