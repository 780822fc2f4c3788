package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCPT unicast media flow control message: header, name, then the user ID, track info
 * and media flow control fields, each a whole number of 32-bit words.
 */
public class UnicastMediaFlowControlMessage {
    private static final Logger logger = LogManager.getLogger(UnicastMediaFlowControlMessage.class);

    private final static int rtcpHeaderSize = 8;

    private final static int rtcpPayloadType = 204;

    private final static String name = "MCPT";

    private byte setHeader() {
        /* Setup the version. It should be 2. */
        int mcptType = 11;
        int rtcpVersion = 2;
        int padding = 0;

        // Subtype 11 in the low five bits gives 0x80 | 0x0B = 0x8B.
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0x00C0);
        byte paddingByte = (byte) ((padding << 5) & 0x0020);
        byte mcptTypeByte = (byte) (mcptType & 0x001F); //Code of the packet.

        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }

    /*
     * set the total length of the packet.
     */
    private byte[] setByteTotalLength(int value) {

        // Big-endian, and only the low 16 bits of value are kept.
        byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
        byte rtcpLengthByte2 = (byte) ((value) & 0xFF);

        return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
    }

    /*
     * set the 32 bit SSRC
     */
    private byte[] setByteSSRCName(int ssrc) {
        byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
        byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
        byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
        byte ssrcByte4 = (byte) ((ssrc) & 0xFF);

        return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
    }

    /*
     * set the userID field.
     * Field ID (1byte), length(1byte), length
     * of string, string.
     */
    private byte[] setUserIDField(String userIDString) {

        /*
         * set the field ID
         */
        int userFieldID = 6;

        /*
         * pad the user ID string so that
         * its length modulo 4 is 2
         */
        int origLen = userIDString.getBytes().length;

        // Pads until the length mod 4 is 2, so a 3-byte ID gets 3 bytes and becomes a 6-byte value
        // in an 8-byte field. An empty ID becomes two zero bytes, and a null one throws
        // NullPointerException.
        if ((origLen % 4 != 2)) {
            int remainder = origLen % 4;
            int paddingLength = (remainder == 0) ?
                                        2 : remainder;
            origLen += paddingLength;
            for (int i = 0; i < paddingLength; i++) {
                userIDString += "\0";
            }
        }
        /*
         * convert to bytes
         */
        byte[] userIdStrData = userIDString.getBytes();

        /*
         * create Byte array of three fields, added in the order they are defined in the protocol
         */
        byte[] userField = new byte[2 + origLen];

        userField[0] = (byte) userFieldID;
        // The length byte wraps if the padded ID exceeds 255 bytes.
        userField[1] = (byte) origLen;


        /*
         *  copy Data
         */
        System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);

        return userField;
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
        // Pads to the next multiple of 4, assuming one byte per '\0' in the default charset.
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

        // The field is len + 8 bytes with four trailing zero bytes. A 4-byte type gives length
        // byte 10 and a 12-byte array, with the data in 4 to 7 and 8 to 11 zero.
        byte[] trackInfo = new byte[2 + trackInfoLength];

        trackInfo[0] = (byte) trackInfoID;
        trackInfo[1] = (byte) trackInfoLength;
        trackInfo[2] = (byte) queueingCap;
        trackInfo[3] = (byte) participantTypeLen;

        /*
         *  copy Data of participantType value.
         */
        System.arraycopy(participantTypeValueData, 0, trackInfo, 4, participantTypeValueData.length);

        return trackInfo;

    }
    /*
     *  ------------------------------------------------
     *  | MediaFlow Control  - Length - Value - Spare (8bits)
     *  |       0x18       -    02   -       -    0
     *  ------------------------------------------------
     */
    private byte[] setMediaControlField(int mediaFlowControlValue){

        int mediaFlowControlID = 24;
        int mediaFlowControlLength = 2;
        int mediaSpareByte = 0;

        byte[] mediaFlowControlField = new byte[4];
        mediaFlowControlField[0] = (byte) mediaFlowControlID;
        mediaFlowControlField[1] = (byte) mediaFlowControlLength;
        // Only the low 8 bits of the value are kept; byte 3 is the zero spare.
        mediaFlowControlField[2] = (byte) mediaFlowControlValue;
        mediaFlowControlField[3] = (byte) mediaSpareByte;

        return mediaFlowControlField;

    }


    /*
     * UnicastMediaFlowControlMessage - set the RTCP header
     * in this method, set the byte array by
     * combining all byte arrays of
     * ssrcBigEndianData and name fields
     */
    public byte[] send(int ssrcValue, String userIdStrData, String participantTypeValue, int mediaFlowControlValue) {

        /*
         * set the name
         */
        byte[] appData = name.getBytes();
        /*
         * set ssrc, user id, track info and media flow control
         */
        byte[] sSRCField = setByteSSRCName(ssrcValue);
        byte[] userField = setUserIDField(userIdStrData);
        byte[] trackField = setTrackInfoField(participantTypeValue);
        byte[] mediaFlowControlField = setMediaControlField(mediaFlowControlValue);

        // Counts the header and the three fields in 32-bit words, without the four name bytes. A
        // 3-byte user ID and a 4-byte participant type give (8 + 8 + 12 + 4) / 4 = 8, and the
        // packet is 36 bytes.
        int totalRtcpLength = (rtcpHeaderSize + userField.length + trackField.length
                                                      + mediaFlowControlField.length) / 4 ;
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

        /*
         * combine these above byte arrays
         */
        byte[] packet = new byte[rtcpHeaderSize + appData.length + userField.length + trackField.length
                                         + mediaFlowControlField.length ];

        packet[0] = setHeader();   //Byte Position 0

        packet[1] = (byte) rtcpPayloadType; //Byte Position 1

        // Set the byte (position 2 and 3) total length, length of header plus data.
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);

        //Byte position (4,5,6,7) is the SSRC ID
        System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);

        //Byte Position (8-11) is the Name (Ascii)
        System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);

        //Byte Position from 12 again begins the user ID FIELD
        System.arraycopy(userField, 0, packet, 2 + rtcpLength.length + sSRCField.length +
                appData.length, userField.length);

        //Byte Position after user id field begins the TRACK INFO FIELD
        System.arraycopy(trackField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length +
                userField.length, trackField.length);

        //Byte Position after TrackInfo field, is the MEDIA FLOW CONTROL FIELD
        System.arraycopy(mediaFlowControlField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length +
                userField.length + trackField.length, mediaFlowControlField.length);

        logger.debug("RTCP Packet Sent");
        return packet;

    }

}
