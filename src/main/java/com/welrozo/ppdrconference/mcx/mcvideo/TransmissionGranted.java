/*
 * Builds the bytes of an RTCP APP packet with payload type 204 and the name "MCV1", which grants a
 * transmission and carries a chain of information elements. send is the entry point that assembles
 * a packet. It calls each field builder once, and each builder returns a fresh array that begins
 * with an ID byte and a length byte. send then adds up the array sizes for the header length word
 * and copies the arrays in a fixed order after the 12-byte common part. The class holds only
 * static constants, so calls share no state, can come in any order, and the finished packet is
 * returned to the caller rather than written anywhere.
 */
package com.welrozo.ppdrconference.mcx.mcvideo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransmissionGranted {
    private static final Logger logger = LogManager.getLogger(TransmissionGranted.class);

    /**
     * Covers bytes 0-7 of the packet: the 4-byte fixed RTCP header plus the 4-byte SSRC; the 4
     * name bytes are counted separately.
     */
    private static final int rtcpHeaderSize = 8;
    /**
     * 204 does not fit a signed byte, so the cast in send stores the bit pattern 0xCC.
     */
    private static final int rtcpPayloadType = 204;
    /**
     * Four ASCII characters, so getBytes yields the 4 bytes placed at offsets 8-11.
     */
    private static final String name = "MCV1";

    //Methods to form the RTCP APP packet
    //The APP header consists of V, P, Sub-Type, RTCP packet type, length, SSRC of packet, name
    private byte setHeader(){
        int mcvType = 0;
        int rtcpVersion = 2;
        int padding = 0;

        // The masks confine the version to bits 7-6 and padding to bit 5, so larger inputs cannot
        // spill into the subtype bits.
        byte rtcpVersionByte = ((byte)(rtcpVersion << 6 & 0xC0));
        byte paddingByte = ((byte)(padding << 5 & 0x20));
        byte mcptTypeByte = ((byte)(mcvType));

        // With version 2, no padding and subtype 0 the result is 0x80 (2<<6 = 0x80, OR 0, OR 0).
        byte newHeader = (byte)(rtcpVersionByte | paddingByte | mcptTypeByte);

        return newHeader;
    }

    //length of the packet in 32-bit words minus one - this value is 2 bytes or 2x8bits
    private byte[] setByteTotalLength(int value){

        // High byte first, and only the low 16 bits are kept; for example, 15 gives {0x00, 0x0F}.
        byte rtcpLengthByte1 =((byte) (value >> 8 & 0xFF));
        byte rtcpLengthByte2 = ((byte) (value & 0xFF));

        return new byte []{rtcpLengthByte1 , rtcpLengthByte2};
    }
    //the SSRC identifies the creator of this RTCP packet. This is 4 bytes or 4x8 bits
    private byte[] setByteSSRCName(int ssrc){

        // Network byte order, most significant byte first; 0x12345678 becomes {0x12, 0x34, 0x56,
        // 0x78}.
        byte ssrcByte1 =((byte) ((ssrc >> 24) & 0xFF));
        byte ssrcByte2 =((byte) ((ssrc >> 16) & 0xFF));
        byte ssrcByte3 =((byte) ((ssrc >> 8)  & 0xFF));
        byte ssrcByte4 = ((byte) (ssrc & 0xFF));


        return new byte []{ssrcByte1, ssrcByte2, ssrcByte3 , ssrcByte4};
    }

    //Duration field: ID 1, length 2 and the 16-bit duration value, 4x8bits in total

    public byte[] setDurationField(int durationValue) {
        // The value is written big-endian after the ID and length bytes; durationValue 300
        // (0x012C) yields {1, 2, 0x01, 0x2C}.
        int durationFieldID = 1;
        int durationLength = 2;

        byte[] durationField = new byte[4];
        durationField[0] = (byte) durationFieldID;
        durationField[1] = (byte) durationLength;
        durationField[2] = (byte) ((durationValue >> 8) & 0xFF);
        durationField[3] = (byte) (durationValue & 0xFF);

        return durationField;
    }

    //Information Element contains the SSRC of the user to whom the transmission has been granted
    //information element length is always set to 6. set the SSRC of participant
    public byte[] setSSRCIDField(int ssrcValue) {
        int ssrcFieldId = 14;
        // The length byte 6 counts the 4 SSRC bytes plus the 2 zero spare bytes, so the whole
        // element is 8 bytes and stays on a 32-bit boundary.
        int ssrcLength = 6;
        int ssrcSpare = 0;

        byte[] ssrcOfParticipant = new byte[8];
        ssrcOfParticipant[0] = (byte) (ssrcFieldId & 0xFF);
        ssrcOfParticipant[1] = (byte) (ssrcLength & 0xFF);
        ssrcOfParticipant[2] = (byte) ((ssrcValue >> 24) & 0xFF);
        ssrcOfParticipant[3] = (byte) ((ssrcValue >> 16) & 0xFF);
        ssrcOfParticipant[4] = (byte) ((ssrcValue >> 8) & 0xFF);
        ssrcOfParticipant[5] = (byte) (ssrcValue & 0xFF);
        ssrcOfParticipant[6] = (byte) (ssrcSpare & 0xFF);
        ssrcOfParticipant[7] = (byte) (ssrcSpare & 0xFF);

        return ssrcOfParticipant;
    }

    //Transmission priority field: information element ID, length 2,
    //the priority value and a spare byte.

    private byte[] setTransmissionPriorityField(int transmissionPriorityValue) {

        int transmissionPriorityID = 0;
        int transmissionPriorityLength = 2;
        int spare = 0;

        byte transmissionIDByte = (byte) (transmissionPriorityID & 0xFF);
        byte transmissionLengthByte = (byte) (transmissionPriorityLength & 0xFF);
        // Only the low 8 bits of the priority survive the cast; for example, 258 is stored as 2.
        byte transmissionValueByte = (byte) (transmissionPriorityValue & 0xFF);
        byte spareByte = (byte) (spare);

        return new byte[]{transmissionIDByte, transmissionLengthByte, transmissionValueByte, spareByte};

    }

    //User ID Field
    private byte[] setUserIDField(String userIDString){
        int userFieldID = 6;
        int pad;
        int origLen = userIDString.getBytes().length;
        // The padding brings every length to 4k+2. A length of 4k gets 2 NULs, 4k+1 gets 1 and
        // 4k+3 gets 3, while 4k+2 is left alone. With the 2-byte prefix the element is then a
        // multiple of 4. For example, "alice" is 5 bytes, gets 1 NUL, its length byte becomes 6
        // and the element is 8 bytes.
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
        // The array is sized from origLen, which already includes the pad, so the copy below fills
        // it exactly.
        byte[] userField =new byte[2+origLen];
        userField [0] = (byte)userFieldID;
        // The length byte holds the padded byte count and keeps only its low 8 bits.
        userField [1] = (byte)origLen;

        System.arraycopy(userIdStrData,0, userField,2, userIdStrData.length);

        return userField;
    }

    // Queue Size field consists of 7, 2 and the number of the users queuing up
    //The queue size value is 2x8bits or 16bits long

    public byte[] setQueueSizeField(int queueSizeValue) {
        int queueSizeFieldID = 7;
        int queueSizeLength = 2;

        byte[] queueSize = new byte[4];
        queueSize[0] = (byte) queueSizeFieldID;
        queueSize[1] = (byte) queueSizeLength;
        // The queue size is big-endian over two bytes; for example, 3 queued users gives {7, 2,
        // 0x00, 0x03}.
        queueSize[2] = (byte) ((queueSizeValue >> 8) & 0xFF);
        queueSize[3] = (byte) (queueSizeValue & 0xFF);

        return queueSize;
    }

    //The waiting user(ID) field generated by the SSRC of queuing user and its length,
    //that field is 8x8bits

    public byte[] setQueueSSRCField(int ssrcValue) {
        // Uses the same 8-byte layout and ID 14 as setSSRCIDField, here filled with the queued
        // user's SSRC; because ssrcSpare is 0, both spare bytes are zero.
        int ssrcFieldId = 14;
        int ssrcLength = 6;
        int ssrcSpare = 0;

        byte[] ssrcOfParticipant = new byte[8];
        ssrcOfParticipant[0] = (byte) (ssrcFieldId & 0xFF);
        ssrcOfParticipant[1] = (byte) (ssrcLength & 0xFF);
        ssrcOfParticipant[2] = (byte) ((ssrcValue >> 24) & 0xFF);
        ssrcOfParticipant[3] = (byte) ((ssrcValue >> 16) & 0xFF);
        ssrcOfParticipant[4] = (byte) ((ssrcValue >> 8) & 0xFF);
        ssrcOfParticipant[5] = (byte) (ssrcValue & 0xFF);
        ssrcOfParticipant[6] = (byte) ((ssrcSpare >> 8) & 0xFF);
        ssrcOfParticipant[7] = (byte) (ssrcSpare & 0xFF);

        return ssrcOfParticipant;
    }

    //The user(ID) field generated by the user ID of queuing user and its length
    public byte[] setQueuedUserField(String queuedUsersValue){
        int queuedUserFieldID =9;
        int pad;
        int origLen = queuedUsersValue.getBytes().length;
        // The padding rule is the same as in setUserIDField, but the element is tagged with ID 9.
        // For example, "bob" (3 bytes) gets 3 NULs, its length byte is 6 and the element is 8
        // bytes.
        if(origLen%4 !=2){
            if(origLen%4 == 0){
                pad = 2;
            }else {
                pad = origLen%4;
            }
            for(int i=0; i<pad; i++){
                queuedUsersValue = queuedUsersValue +"\0";
            }
            origLen = origLen + pad;
        }

        byte[] queuedUsersStrData = queuedUsersValue.getBytes();
        byte[] queuedUserFieldData =new byte[2+origLen];
        queuedUserFieldData[0] = (byte)queuedUserFieldID;;
        queuedUserFieldData[1] = (byte)origLen;;

        System.arraycopy(queuedUsersStrData,0, queuedUserFieldData,2, queuedUsersStrData.length);

        return queuedUserFieldData;
    }

    //The Queue Info field having a length always 2.
    public byte[] setQueueInfoField(int queuePosiInfo, int queuePriLevel){

        int queueInfoFieldID =3;
        int queueInfoLength = 2;

        byte[] queueInfoField =  new byte[4];
        queueInfoField[0]= (byte) queueInfoFieldID;
        queueInfoField[1]= (byte) queueInfoLength;
        // Position and priority level are each cast straight to one byte with no range check, so
        // only their low 8 bits are kept.
        queueInfoField[2]= (byte) queuePosiInfo;
        queueInfoField[3]= (byte) queuePriLevel;

        return queueInfoField;
    }

    /**
     * Maps a letter from A to E to a single set bit of a 16-bit value: A sets 0x8000 and each
     * later letter sets the next lower bit, down to 0x0800. Any other character, lowercase
     * included, throws IllegalArgumentException. The result is 4 bytes (ID 13, length 2, then the
     * value big-endian), so 'C' gives {13, 2, 0x20, 0x00}.
     */
    private byte[] setTransmissionIndicatorIDField(char transmissionIndicatorValueChar){

        int transmissionIndicatorFieldId = 13;
        int transmissionIndicatorLength = 2;
        int transmissionIndicatorValue;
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
            throw new IllegalArgumentException("Invalid transmission indicator value");
        }

        byte[] transmissionIndicatorValueData =new byte[2];
        transmissionIndicatorValueData[0] =(byte)((transmissionIndicatorValue >>8) & 0xFF);
        transmissionIndicatorValueData[1] =(byte)(transmissionIndicatorValue & 0xFF);

        byte[] transmissionIndicator = new byte[2+transmissionIndicatorValueData.length];

        transmissionIndicator[0] = (byte)(transmissionIndicatorFieldId & 0xFF);
        transmissionIndicator[1] = (byte)(transmissionIndicatorLength & 0xFF);

        System.arraycopy(transmissionIndicatorValueData,0, transmissionIndicator, 2, transmissionIndicatorValueData.length);

        return transmissionIndicator;
    }

    /**
     * Every element is built before the packet array is allocated. An invalid indicator letter
     * therefore throws before anything is assembled, and a null user string fails inside getBytes.
     * transmissionValue feeds the priority element, and the other parameters map to the builders
     * of the same name.
     */
    public byte[] send(int ssrcValue,int durationValue,int ssrcIdValue,int transmissionValue,String userIdStrData
            ,int queueSizeValue,int queuedSsrcValue, String queuedUsersValue,int queuePosiInfo,int queuePriLevel
            ,char transmissionIndicatorBit){

        byte[] appData = name.getBytes();

        byte[] sSRCField = setByteSSRCName(ssrcValue);

        byte[] durationField = setDurationField(durationValue);
        byte[] ssrcIDField = setSSRCIDField(ssrcIdValue);
        byte[] transmissionPriorityField = setTransmissionPriorityField(transmissionValue);
        byte[] userField = setUserIDField(userIdStrData);
        byte[] queueSizeField = setQueueSizeField(queueSizeValue);
        byte[] queuedSSRCField = setQueueSSRCField(queuedSsrcValue);
        byte[] queuedUsersField = setQueuedUserField(queuedUsersValue);
        byte[] queueInfoField = setQueueInfoField(queuePosiInfo, queuePriLevel);
        byte[] transmissionIndicator = setTransmissionIndicatorIDField(transmissionIndicatorBit);

        // This gives the packet length in 32-bit words minus one, because leaving out the 4 name
        // bytes removes exactly one word. With 8-byte user elements the fields total 52 bytes, so
        // (8+52)/4 = 15, while the 64-byte packet is 16 words. The result is exact only while
        // every element is a multiple of 4, which the padding ensures for the string elements.
        int totalRtcpLength =
                (rtcpHeaderSize + durationField.length + ssrcIDField.length +
                        transmissionPriorityField.length + userField.length
                        + queueSizeField.length + queuedSSRCField.length
                        + queuedUsersField.length + queueInfoField.length
                        + transmissionIndicator.length)/4;

        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

        // Unlike the length word, the allocation does include the name bytes, so the array holds
        // the whole packet.
        byte[] packet = new byte[rtcpHeaderSize + appData.length + durationField.length + ssrcIDField.length +
                transmissionPriorityField.length+userField.length
                + queueSizeField.length + queuedSSRCField.length
                + queuedUsersField.length + queueInfoField.length
                + transmissionIndicator.length];

        // The layout is: byte 0 header, byte 1 type, bytes 2-3 length, 4-7 SSRC, 8-11 name, then
        // the elements from byte 12. Each copy offset is the running sum of the arrays before it,
        // so adding or reordering an element means updating every later offset expression.
        packet [0] = setHeader();
        packet [1] = (byte)rtcpPayloadType;

        System.arraycopy(rtcpLength ,0, packet ,2, rtcpLength. length);
        System.arraycopy(sSRCField  ,0, packet ,2 + rtcpLength .length, sSRCField.length);
        System.arraycopy(appData,0, packet, 2+ rtcpLength.length + sSRCField.length, appData.length);
        System.arraycopy(durationField  ,0, packet ,2 + rtcpLength .length+ sSRCField.length
                + appData.length, durationField.length);
        System.arraycopy(ssrcIDField  ,0, packet ,2 + rtcpLength.length +
                sSRCField.length + appData.length + durationField.length, ssrcIDField.length);
        System.arraycopy(transmissionPriorityField,0, packet ,2 + rtcpLength.length + sSRCField.length +
                appData.length + durationField.length + ssrcIDField.length, transmissionPriorityField.length);
        System.arraycopy(userField  ,0, packet ,2 + rtcpLength .length+ sSRCField.length
                + appData.length + durationField.length+ ssrcIDField.length
                + transmissionPriorityField.length, userField.length);
        System.arraycopy(queueSizeField  ,0, packet ,2 + rtcpLength .length+ sSRCField.length
                + appData.length + durationField.length+ ssrcIDField.length
                + transmissionPriorityField.length+userField.length, queueSizeField.length);
        System.arraycopy(queuedSSRCField  ,0, packet ,2 + rtcpLength.length +
                sSRCField.length + appData.length + durationField.length + ssrcIDField.length
                + transmissionPriorityField.length + userField.length + queueSizeField.length,
                queuedSSRCField.length);
        System.arraycopy(queuedUsersField  ,0, packet ,2 + rtcpLength .length+ sSRCField.length
                + appData.length + durationField.length+ ssrcIDField.length
                + transmissionPriorityField.length+userField.length + queueSizeField.length
                + queuedSSRCField.length, queuedUsersField.length);
        System.arraycopy(queueInfoField  ,0, packet ,2 + rtcpLength.length +
                sSRCField.length + appData.length + durationField.length + ssrcIDField.length
                + transmissionPriorityField.length + userField.length + queueSizeField.length
                + queuedSSRCField.length + queuedUsersField.length, queueInfoField.length);
        System.arraycopy(transmissionIndicator  ,0, packet ,2 + rtcpLength.length + sSRCField.length
                + appData.length + durationField.length+ ssrcIDField.length
                + transmissionPriorityField.length+userField.length + queueSizeField.length
                + queuedSSRCField.length + queuedUsersField.length + queueInfoField.length
                , transmissionIndicator.length);

        // Nothing is transmitted here; the caller sends the returned array.
        logger.debug("RTCP packet sent");

        return packet;

    }

}
