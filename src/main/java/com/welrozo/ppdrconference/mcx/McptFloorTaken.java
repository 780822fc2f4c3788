package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCPT floor taken message: header, name, then granted party identity, permission to
 * request, message sequence, floor indicator, SSRC of granted party, functional alias and
 * location. Each field is padded to whole 32-bit words.
 */
public class McptFloorTaken {

    private static final Logger logger = LogManager.getLogger(McptFloorTaken.class);

    private final static int rtcpHeaderSize = 8;

    private final static int rtcpPayloadType = 204;

    private final static String name = "MCPT";

    private byte setHeader() {
        /* Setup the version. It should be 2. */
        int mcptType = 2;
        int rtcpVersion = 2;
        int padding = 0;

        // Version 2 in the top two bits, padding bit 0 and subtype 2 in the low five bits give
        // 0x80 | 0x02 = 0x82.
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
        // Big-endian; a negative SSRC keeps its bit pattern.
        byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
        byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
        byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
        byte ssrcByte4 = (byte) ((ssrc) & 0xFF);

        return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
    }

    /*
     * set the granted party identity field.
     * Field ID (1byte), length(1byte), length
     * of string, string.
     */
    private byte[] setGrantedPartyIdentity(String grantedPartyIdentityStr) {

        /*
         * set the field ID
         */
        int requestPartyIdentityID = 4;

        /*
         * pad the granted party identity string so that
         * its length modulo 4 is 2
         */
        int origLen = grantedPartyIdentityStr.getBytes().length;

        // Pads until the length mod 4 is 2, so the 2-byte header plus the value is a multiple of
        // 4. Adding the remainder itself works here: remainder 1 needs 1, remainder 3 needs 3 (7
        // bytes become 10), and remainder 0 needs 2. An empty string becomes two zero bytes. This
        // assumes each '\0' is one byte in the default charset.
        if ((origLen % 4 != 2)) {
            int remainder = origLen % 4;
            int paddingLength = (remainder == 0) ?
                                        2 : remainder;
            origLen += paddingLength;
            for (int i = 0; i < paddingLength; i++) {
                grantedPartyIdentityStr += "\0";
            }
        }
        /*
         * convert to bytes
         */
        byte[] grantedPartyIdeStrData = grantedPartyIdentityStr.getBytes();

        /*
         * create Byte array of three fields, added in the order they are defined in the protocol
         */
        byte[] grantedPartyField = new byte[2 + origLen];

        grantedPartyField[0] = (byte) requestPartyIdentityID;
        // The length byte is the padded length, so a 5-byte identity gives 6 and an 8-byte field.
        // Above 255 the byte wraps while the full data is still copied.
        grantedPartyField[1] = (byte) origLen;


        /*
         *  copy Data
         */
        System.arraycopy(grantedPartyIdeStrData, 0, grantedPartyField, 2, grantedPartyIdeStrData.length);

        return grantedPartyField;
    }

    /* get the Permission to request field
     * as a array of byte, that is,
     * [0] = field id
     * [1] = length
     * [2-3] = permission request floor
     *  --------------------------------
     *  | Field ID | Length | Permission request floor
     *  | 0x05     | 0x02   | 
     *  | (8 bit)  | (8bit) | (16bit)
     *  --------------------------------
     */
    private byte[] setPermissionToReqField(int permissionRequestFloorValue) {
        int permissionRequestFloorID = 5;
        int permissionRequestFloorLength = 2;

        byte[] permissionRequestFloorField = new byte[4];

        permissionRequestFloorField[0] = (byte) permissionRequestFloorID;
        permissionRequestFloorField[1] = (byte) permissionRequestFloorLength;
        // Only the low 16 bits of the value are written, big-endian.
        permissionRequestFloorField[2] = (byte) ((permissionRequestFloorValue >> 8) & 0xFF);
        permissionRequestFloorField[3] = (byte)  (permissionRequestFloorValue & 0xFF);

        return permissionRequestFloorField;
    }

    /*
	 * 0x08 (Message sequence).
	 * Length: 2 octets (16 bits), the sequence number.
	 */

    private byte[] setMessageSeqField(int messageSequenceValue){

        int messageSequenceFieldID = 8;
        int messageSequenceLength = 2;

        byte messageIDByte = (byte) (messageSequenceFieldID & 0xFF);
        byte messageLengthByte = (byte) (messageSequenceLength & 0xFF);
        // The sequence number keeps only its low 16 bits, so 65536 is written as 0.
        byte messageSequenceByte1 = (byte) ((messageSequenceValue >> 8) & 0xFF);
        byte messageSequenceByte2 = (byte) (messageSequenceValue & 0xFF);

        byte [] messageSequenceField = {messageIDByte, messageLengthByte,
                                            messageSequenceByte1, messageSequenceByte2};
        return messageSequenceField;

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

        // Letters 'A' to 'I' each set one bit, from 0x8000 down to 0x0080; any other char throws
        // IllegalArgumentException.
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

        byte[] floorIndicator = new byte[2 +floorIndicatorValueData.length];

        floorIndicator[0] = (byte) (floorIndicatorFieldId & 0xff);
        floorIndicator[1] = (byte) (floorIndicatorLength & 0xff);

        System.arraycopy(floorIndicatorValueData, 0, floorIndicator, 2,
                                    floorIndicatorValueData.length );

        return floorIndicator;
    }

    /*
     * set ssrc of granted field.
     */
    public byte[] setSSRCGrantedField(int ssrcValueGrantedID) {

        // Length 6 counts the four SSRC bytes plus two spare zero bytes, keeping the whole field
        // at 8 bytes, a multiple of 4.
        int ssrcFieldId = 14;
        int ssrcLength = 6;
        int ssrcSpare = 0;

        byte [] ssrcOfGrantedParticipant = new byte[8];

        ssrcOfGrantedParticipant[0] = (byte) (ssrcFieldId & 0xff);
        ssrcOfGrantedParticipant[1] = (byte) (ssrcLength & 0xff);
        ssrcOfGrantedParticipant[2] = (byte)((ssrcValueGrantedID >> 24) & 0xff);
        ssrcOfGrantedParticipant[3] = (byte)((ssrcValueGrantedID >> 16) & 0xff);
        ssrcOfGrantedParticipant[4] = (byte)((ssrcValueGrantedID >> 8) & 0xff);
        ssrcOfGrantedParticipant[5] = (byte)((ssrcValueGrantedID) & 0xff);
        ssrcOfGrantedParticipant[6] = (byte)((ssrcSpare) & 0xff);
        ssrcOfGrantedParticipant[7] = (byte)((ssrcSpare) & 0xff);

        return ssrcOfGrantedParticipant;
    }

    /* set the functional alias field, byte[] [0] = field id, [1] length, and rest is the
     * functional alias, that is, a string value.
     */
    private byte[] setFunctionAliasField(String funAliasValue) {

        /* set the name of the Functional
         * field with ID.
         */
        int funAliasFieldId = 17;
        /*
         * pad the functional alias so that
         * its length modulo 4 is 2
         */
        int origLen = funAliasValue.getBytes().length;

        // Uses the same mod-4-equals-2 padding as the granted party identity; a 4-byte alias gets
        // 2 bytes and becomes an 8-byte field.
        if ((origLen % 4 != 2)) {
            int remainder = origLen % 4;
            int paddingLength = (remainder == 0) ?
                                        2 : remainder;
            origLen += paddingLength;
            for (int i = 0; i < paddingLength; i++) {
                funAliasValue += "\0";
            }
        }

        byte[] functionalAliasData = funAliasValue.getBytes();

        byte[] functionalAliasField = new byte[2 + origLen];

        functionalAliasField[0] = (byte) funAliasFieldId;
        // The padded length must stay under 256 or this byte wraps.
        functionalAliasField[1] = (byte) origLen;

        System.arraycopy(functionalAliasData, 0, functionalAliasField, 2, functionalAliasData.length);

        return functionalAliasField;

    }

    /*
     * Location field. This is dummy implementation,
     * the location value is fixed.
     */
    private byte[] setLocationField(int locationType) {
        // Only the low 8 bits of locationType are written, and the second value byte is always 234
        // whatever is passed.
        int locationID = 19;
        int locationLength = 2;
        int locationValue = 234;

        byte[] locationField = new byte[4];

        locationField[0] = (byte) locationID;
        locationField[1] = (byte) locationLength;
        locationField[2] = (byte) locationType;
        locationField[3] = (byte) locationValue;

        return locationField;
    }

    /*
     * McptFloorTaken - set the RTCP header
     * in this method, set the byte array by
     * combining all byte arrays of
     * ssrcBigEndianData and name fields
     */

    public byte[] send(int ssrcValue, String grantedPartyIdentityStr,
                       int permissionRequestFloorValue, int messageSequenceValue,
                       char floorIndicatorBit, int SSRCValueOfGrantedID,
                       String functionalAliasValue, int locationType) {

        /*
         * set the name
         */
        byte[] appData = name.getBytes();
        /*
         * Now set the ssrc, granted party identity, permission req field, floor indicator,
         * ssrc of granted, message sequence, functional alias, location
         */
        byte[] sSRCField = setByteSSRCName(ssrcValue);
        // Every field is built first because both the length word count and the packet size depend
        // on their lengths.
        byte[] grantedPartyField = setGrantedPartyIdentity(grantedPartyIdentityStr);
        byte[] permissionField = setPermissionToReqField(permissionRequestFloorValue);
        byte[] messageSequenceField = setMessageSeqField(messageSequenceValue);
        byte[] floorIndicatorField = setFloorIndicatorIDField(floorIndicatorBit);
        byte[] ssrcOfParticipant = setSSRCGrantedField(SSRCValueOfGrantedID);
        byte[] functionAliasField = setFunctionAliasField(functionalAliasValue);
        byte[] locationField = setLocationField(locationType);

        // Sums the header and the seven fields in 32-bit words, with the name excluded; each part
        // is a multiple of 4, so nothing is lost to the division. With a 5-byte identity and a
        // 5-byte alias, (8 + 8 + 4 + 4 + 4 + 8 + 8 + 4) / 4 = 12, and the packet is 52 bytes.
        int totalRtcpLength = (rtcpHeaderSize + grantedPartyField.length + permissionField.length +
                                   messageSequenceField.length + floorIndicatorField.length +
                                   ssrcOfParticipant.length + functionAliasField.length +
                                   locationField.length) / 4 ;
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

        /*
         * combine these above byte arrays
         */
        byte[] packet = new byte[rtcpHeaderSize + appData.length + grantedPartyField.length +
                                        permissionField.length + messageSequenceField.length +
                                        floorIndicatorField.length + ssrcOfParticipant.length +
                                        functionAliasField.length + locationField.length];

        packet[0] = setHeader();
        packet[1] = (byte) rtcpPayloadType;

        // Set the byte (position 2 and 3) total length, length of header plus data.
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);

        //Byte position (4,5,6,7) is the SSRC ID
        System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length,
                sSRCField.length);

        //Byte Position (8-11) is the Name (Ascii)
        System.arraycopy(appData, 0, packet, 2 + rtcpLength.length +
                sSRCField.length, appData.length);

        //GRANTED PARTY FIELD
        System.arraycopy(grantedPartyField, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length,
                grantedPartyField.length);

        //PERMISSION TO REQUEST FIELD
        System.arraycopy(permissionField, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length +
                grantedPartyField.length, permissionField.length);

        //MESSAGE SEQUENCE FIELD
        System.arraycopy(messageSequenceField, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length +
                grantedPartyField.length + permissionField.length,
                messageSequenceField.length);

        //FLOOR INDICATOR FIELD
        System.arraycopy(floorIndicatorField, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length +
                grantedPartyField.length + permissionField.length +
                messageSequenceField.length, floorIndicatorField.length);

        //SSRC OF GRANTED PARTY FIELD

        System.arraycopy(ssrcOfParticipant, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length +
                grantedPartyField.length + permissionField.length +
                messageSequenceField.length + floorIndicatorField.length,
                ssrcOfParticipant.length);

        //FUNCTIONAL ALIAS FIELD
        System.arraycopy(functionAliasField, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length +
                grantedPartyField.length + permissionField.length +
                messageSequenceField.length + floorIndicatorField.length +
                ssrcOfParticipant.length, functionAliasField.length);

        //LOCATION field
        System.arraycopy(locationField, 0, packet, 2 +
                rtcpLength.length + sSRCField.length + appData.length +
                grantedPartyField.length + permissionField.length +
                messageSequenceField.length + floorIndicatorField.length +
                ssrcOfParticipant.length + functionAliasField.length,
                locationField.length);

        logger.debug("Floor Taken packet called");
        return packet;

    }

}
