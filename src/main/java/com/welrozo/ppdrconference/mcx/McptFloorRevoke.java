package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCPT floor revoke message as one RTCP packet: an 8-byte header, the four-byte name,
 * then the reject cause, track info and floor indicator fields. Each field comes out a whole
 * number of 32-bit words.
 */
public class McptFloorRevoke {

    private static final Logger logger = LogManager.getLogger(McptFloorRevoke.class);

    private final static int rtcpHeaderSize = 8;

    /**
     * 204 is the RTCP APP packet type; the MCPT message subtype travels in the low five bits of
     * byte 0.
     */
    private final static int rtcpPayloadType = 204;

    private final static String name = "MCPT";

    private byte setHeader() {
        /* Setup the version. It should be 2. */
        int mcptType = 6;
        int rtcpVersion = 2;
        int padding = 0;

        // Version 2 lands in the top two bits and the padding bit stays 0. With subtype 6 the byte
        // is 0x80 | 0x06 = 0x86, and the 0x1F mask keeps only subtypes 0 to 31.
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0x00C0);
        byte paddingByte = (byte) ((padding << 5) & 0x0020);
        byte mcptTypeByte = (byte) (mcptType & 0x001F); //Code of the packet.

        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }

    /*
     * set the total length of the packet.
     */
    private byte[] setByteTotalLength(int value) {

        // Written big-endian, and only the low 16 bits of value are kept; 7 gives 0x00 0x07.
        byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
        byte rtcpLengthByte2 = (byte) ((value) & 0xFF);

        return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
    }

    /*
     * set the 32 bit SSRC
     */
    private byte[] setByteSSRCName(int ssrc) {
        // Written big-endian, so 0x12345678 gives 12 34 56 78; a negative int keeps its bit
        // pattern.
        byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
        byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
        byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
        byte ssrcByte4 = (byte) ((ssrc) & 0xFF);

        return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
    }

    /*
     * set the reject cause field. It will contain a field
     * ID (1byte), length (1byte) and a value (2bytes).
     */
    private byte[] setRejectCauseField(int rejectCauseValue) {

        /*
         * set the reject cause field. set ID
         */
        int rejectCauseFieldID = 2;
        int rejectCauseLength = 2;

        byte[] rejectCauseField = new byte[4];

        rejectCauseField[0] = (byte) rejectCauseFieldID;
        rejectCauseField[1] = (byte) rejectCauseLength;
        // The cause is written as two big-endian bytes, so anything above 0xFFFF loses its high
        // bits.
        rejectCauseField[2] = (byte) (rejectCauseValue >> 8);
        rejectCauseField[3] = (byte) rejectCauseValue;

        return rejectCauseField;
    }

    /* get the trackinfo field
     *  -------------------------------------------------
     *  |Length(8bit)|Queueing capability(8bit)  |Info Field length(8bit)
     *  -------------------------------------------------
     */
    private byte[] setTrackInfoField(String participantTypeValue) {

        /*
         * set the trackinfo field. set ID
         */
        int trackInfoID = 11;
        int queueingCap = 1;

        /*
         * check the participant type value length,
         * it should be multiple of 4, or pad it.
         */
        int participantTypeLen = participantTypeValue.getBytes().length;
        // Pads with '\0' to the next multiple of 4, so a 5-byte value gets 3 and becomes 8, and an
        // empty value gets none. The count assumes each '\0' encodes to one byte in the default
        // charset. A null value throws NullPointerException.
        if((participantTypeLen % 4) != 0) {
            int paddingLength = 4 - (participantTypeValue.getBytes().length % 4);
            for (int i = 0; i < paddingLength; i++) {
                participantTypeValue += "\0";
            }
            participantTypeLen += paddingLength;
        }

        /*
         * set the trackinfo field, set length
         */
        int trackInfoLength = (participantTypeLen + 6);

        byte[] participantTypeValueData = participantTypeValue.getBytes();

        // The field is 2 + len + 6 bytes, but the data fills only bytes 4 to 3 + len; the last
        // four bytes stay zero because new arrays start zeroed. For "ABCDE" the length byte is 14,
        // the array is 16 bytes and the data sits in 4 to 11.
        byte[] trackInfo = new byte[2 + trackInfoLength];

        trackInfo[0] = (byte) trackInfoID;
        trackInfo[1] = (byte) trackInfoLength;
        trackInfo[2] = (byte) queueingCap;
        // Both length bytes are cast to byte, so the padded value must stay at most 249 bytes for
        // len + 6 to fit.
        trackInfo[3] = (byte) participantTypeLen;

        /*
         *  copy Data of participantType value.
         */
        System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);

        return trackInfo;

    }

    /*
     *  get the floor indicator field
     *  and its value
     *  --------------------------------------------------
     *  | Field ID (8 bit) | Length (8bit) |         Value
     *  |                               | (Bitwise encoded)
     *  --------------------------------------------------
     */
    private byte[] setFloorIndicatorIDField(char floorIndicatorValueChar) {

        // Letters 'A' to 'I' each set a single bit, from 0x8000 for 'A' down to 0x0080 for 'I'.
        // Any other char, lowercase included, throws IllegalArgumentException before any packet is
        // built.
        int floorIndicatorFieldId = 13;
        int floorIndicatorLength = 2;

        int floorIndicatorValue;

        /* check the character value and
         * return integer value. Depending on
         * this integer value, we will set the
         * floor indicator.
         */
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
            throw new IllegalArgumentException("Invalid floor indicator value");
        }

        byte[] floorIndicatorValueData = new byte[2];

        floorIndicatorValueData[0] = (byte) ((floorIndicatorValue >> 8) & 0xFF);
        floorIndicatorValueData[1] = (byte) (floorIndicatorValue);

        byte[] floorIndicator = new byte[2 + floorIndicatorValueData.length];

        floorIndicator[0] = (byte) (floorIndicatorFieldId & 0xff);
        floorIndicator[1] = (byte) (floorIndicatorLength & 0xff);

        System.arraycopy(floorIndicatorValueData, 0, floorIndicator, 2,
                floorIndicatorValueData.length);

        return floorIndicator;
    }

    /*
     * McptFloorRevoke - set the RTCP header
     * in this method, set the byte array by
     * combining all byte arrays of 
     * ssrcBigEndianData and name fields
     */
    public byte[] send(int ssrcValue, int rejectCauseValue, String participantTypeValue, char floorIndicatorBit) {

        /*
         * set the name
         */
        byte[] appData = name.getBytes();
        /*
         * set ssrc, reject cause, track info and floor indicator
         */
        byte[] sSRCField = setByteSSRCName(ssrcValue);
        // All fields are built before the length, since both the word count and the packet size
        // depend on their sizes.
        byte[] rejectCauseField = setRejectCauseField(rejectCauseValue);
        byte[] trackField = setTrackInfoField(participantTypeValue);
        byte[] floorIndicator = setFloorIndicatorIDField(floorIndicatorBit);

        // Counts the header and the three fields in 32-bit words; the four name bytes are not in
        // this sum. Every part is a multiple of 4, so the division is exact. With a 3-byte
        // participant type, (8 + 4 + 12 + 4) / 4 = 7, while the packet is 32 bytes.
        int totalRtcpLength = (rtcpHeaderSize + rejectCauseField.length + trackField.length
                                                      + floorIndicator.length) / 4 ;
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

        /*
         * combine these above byte arrays
         */
        byte[] packet = new byte[rtcpHeaderSize + appData.length + rejectCauseField.length + trackField.length
                      + floorIndicator.length ];

        packet[0] = setHeader();   //Byte Position 0

        packet[1] = (byte) rtcpPayloadType; //Byte Position 1

        // Set the byte (position 2 and 3) total length, length of header plus data.
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);

        //Byte position (4,5,6,7) is the SSRC ID
        System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);

        //Byte Position (8-11) is the Name (Ascii)
        System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);

        //Byte Position from 12 again begins the REJECT CAUSE FIELD
        System.arraycopy(rejectCauseField, 0, packet, 2 + rtcpLength.length + sSRCField.length +
               appData.length, rejectCauseField.length);

        //Byte Position after reject cause field begins the TRACK INFO FIELD
        System.arraycopy(trackField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length +
                rejectCauseField.length, trackField.length);

        //Byte Position after TrackInfo field, is the FLOOR indicator FIELD
        System.arraycopy(floorIndicator, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length +
                rejectCauseField.length + trackField.length, floorIndicator.length);

        logger.debug("RTCP Packet Sent");
        return packet;

    }

}
