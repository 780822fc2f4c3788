package com.welrozo.ppdrconference.mcx.mcvideo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds one RTCP APP packet (payload type 204, name "MCV0") as a byte array. All multi-byte
 * values are written big-endian.
 */
public class TransmissionRequest {
    private static final Logger logger = LogManager.getLogger(TransmissionRequest.class);
    /**
     * Covers bytes 0 to 7: first byte, payload type, two length bytes and four SSRC bytes. The
     * name follows at offset 8.
     */
    private static final int rtcpHeaderSize = 8;
    private static final int rtcpPayloadType = 204;
    /**
     * Its four ASCII bytes fill packet offsets 8 to 11.
     */
    private static final String name = "MCV0";

    /*
     * RTCP Packet V = 2,2 bits
     * The first data in the RTCP packet is a two-bit field that specifies the MCPTT protocol version.
     * This field includes the version number 2.
     *  0                   1
     *  0 1 2 3 4 5  6 7 8 9 0 1 2 3 4 5
     *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *  |V=2|P|mc_ptt_type| PT=204      |
     *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     */
    private byte setHeader() {
        int mcvType = 0;
        int rtcpVersion = 2;
        int padding = 0;
        byte rtcpVersionByte, paddingByte, mcptTypeByte;

        /*
         * Set the fields of the first byte of the RTCP header :
         * version in the top two bits, padding in the third bit,
         * the message type in the remaining bits
         */
        rtcpVersionByte = (byte) (rtcpVersion << 6 & 0xC0);

        paddingByte = (byte) (padding << 5 & 0x20);

        mcptTypeByte = (byte) (mcvType);

        // With version 2, no padding and type 0, the result is always 0x80. mcvType is not masked,
        // so a type above 31 would spill into the padding and version bits.
        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }

    /*
     * length - 16 bits
     * total packet length of this compound RTCP message,
     * including the common header in octets minus one,
     * this is also the length in 32-bit words minus one.
     */
    private byte[] setByteTotalLength(int value) {
        // Only the low 16 bits are kept, high byte first. For example, 6 gives {0x00, 0x06}, and
        // values above 65535 wrap.
        byte rtcpLengthByte1, rtcpLengthByte2;
        // rtcpLengthByte1 represents the first 8 bits
        rtcpLengthByte1 = (byte) (value >> 8 & 0xff);
        // rtcpLengthByte2 represents the second 8 bits
        rtcpLengthByte2 = (byte) (value & 0xff);
        return new byte[]{rtcpLengthByte1, rtcpLengthByte2};
    }

    /*
     * SSRC/CSRC-32 bits
     * SSRC of the source is present in the SSRC field.
     * It represents the transmitting UE. The RTCP message
     * is sent by this UE or server.
     */
    private byte[] setByteSSRCName(int ssrc) {
        // Big-endian, so 0x12345678 becomes 12 34 56 78. Negative SSRCs keep all 32 bits because
        // each byte is masked.
        byte ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4;
        // ssrcByte1 represents the first 8 bits
        ssrcByte1 = (byte) (ssrc >> 24 & 0xff);
        // ssrcByte2 represents the second 8 bits
        ssrcByte2 = (byte) (ssrc >> 16 & 0xff);
        // ssrcByte3 represents the third 8 bits
        ssrcByte3 = (byte) (ssrc >> 8 & 0xff);
        // ssrcByte4 represents the fourth 8 bits
        ssrcByte4 = (byte) (ssrc & 0xff);
        return new byte[]{ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
    }

    /*
     * Transmission Priority
     *  0                   1                   2                   3
     *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *  |  Transmission Priority   |           Length=2        |   0   |
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * This filed Type filed has to set for 0
     * Length field is set as 2
     * In Value the requested transmission priority will set. It has to be pass as an integer.
     *
     */
    private byte[] setTransmissionPriorityField(int transmissionPriorityValue) {
        // This is a fixed 4-byte field: type 0, length 2, one priority byte and one zero spare
        // byte. Only the low 8 bits of the priority survive, so 300 is sent as 44.
        int transmissionPriorityID = 0;
        int transmissionPriorityLength = 2;
        int spare = 0;
        byte transmissionIDByte, transmissionLengthByte;
        byte transmissionValueByte, spareByte;

        transmissionIDByte = (byte) (transmissionPriorityID & 0xff);
        transmissionLengthByte = (byte) (transmissionPriorityLength & 0xff);
        transmissionValueByte = (byte) (transmissionPriorityValue & 0xff);
        spareByte = (byte) (spare);

        return new byte[]{transmissionIDByte, transmissionLengthByte,
                transmissionValueByte, spareByte};
    }

    /*
     * User ID
     *  0                   1                   2                   3
     *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *  |       6               |        Length              |  User ID
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * This filed Type filed has to set for 6
     * Length field is set as variable(it will return based on user id string)
     * In Value (User ID) the string will be passed. it will send as byte array.
     */
    private byte[] setUserIDField(String userIDString) {
        // A null userIDString throws NullPointerException. Lengths use the platform default
        // charset.
        int userFieldID = 6;
        int origLen = userIDString.getBytes().length;
        // Pads with NUL chars until origLen % 4 == 2, so the 2-byte prefix plus value is a
        // multiple of 4. Remainders 0, 1 and 3 add 2, 1 and 3 bytes. For example, "abcd" (4 bytes)
        // becomes 6, giving an 8-byte field.
        if (origLen % 4 != 2) {
            int remainder = origLen % 4;
            int paddingLength = (remainder == 0 ? 2 : remainder);
            origLen += paddingLength;
            for (int i = 0; i < paddingLength; i++) {
                userIDString += "\0";
            }
        }
        byte[] userIdStrData = userIDString.getBytes();
        byte[] userField = new byte[2 + origLen];
        userField[0] = (byte) userFieldID;
        // Only the low 8 bits of the padded length fit this byte, so lengths above 255 wrap.
        userField[1] = (byte) origLen;
        System.arraycopy(userIdStrData, 0, userField, 2, userIdStrData.length);

        return userField;
    }

    /*
     * Permission to request the next transmission indicator
     *  0                   1                   2                   3
     *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     *  |       13              |        Length              | Reserve |E|D|C|B|A
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * This filed Type filed has to set for 13
     * Length field is set as 2
     * In Value E + D +C + B + A the user want to set
     */
    private byte[] setTransmissionIndicatorIDField(char transmissionIndicatorValueChar) {
        int transmissionIndicatorFieldId = 13;
        int transmissionIndicatorLength = 2;
        int transmissionIndicatorValue;

        // Each accepted letter sets one bit of the 16-bit value, from A = 0x8000 down to E =
        // 0x0800. Any other char throws, which stops send before the packet array is allocated.
        if (transmissionIndicatorValueChar == 'A') {
            transmissionIndicatorValue = 32768;
        } else if (transmissionIndicatorValueChar == 'B') {
            transmissionIndicatorValue = 16384;
        } else if (transmissionIndicatorValueChar == 'C') {
            transmissionIndicatorValue = 8192;
        } else if (transmissionIndicatorValueChar == 'D') {
            transmissionIndicatorValue = 4096;
        } else if (transmissionIndicatorValueChar == 'E') {
            transmissionIndicatorValue = 2048;
        } else {
            throw new IllegalArgumentException("Invalid floor indicator value");
        }

        //byte array of indicator value - 16bit
        byte[] transmissionIndicatorValueData = new byte[2];
        transmissionIndicatorValueData[0] = (byte) (transmissionIndicatorValue >> 8 & 0xff);
        // The low byte is always 0 for the five accepted values.
        transmissionIndicatorValueData[1] = (byte) (transmissionIndicatorValue);

        byte[] transmissionIndicator = new byte[2 + transmissionIndicatorValueData.length];
        transmissionIndicator[0] = (byte) (transmissionIndicatorFieldId & 0xff);
        transmissionIndicator[1] = (byte) (transmissionIndicatorLength & 0xff);
        System.arraycopy(transmissionIndicatorValueData, 0, transmissionIndicator, 2, transmissionIndicatorValueData.length);
        return transmissionIndicator;
    }

    /*
     * Sending RTCP Message
     *  0                   1                   2                   3
     *  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
     *  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * | RTCP Header |[Transmission Priority] [User ID] [Transmission Indicator ID]
     * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
     * #rtcpHeaderSize = 8, its the default for set the length
     * The method will take the values : TransmissionPriority, UserID, TransmissionIndicatorValue
     * And the values are constructed to proper RTCP format
     * The created RTCP Packet is returned
     */
    public byte[] send(int ssrcValue, int transmissionPriorityVal, String userIDVal, char transmissionIndicatorVal) {

        // This only builds and returns the packet; nothing is transmitted here. The field builders
        // run first, so invalid input throws before any packet bytes are written.
        byte[] appData, sSRCField, transmissionPriorityField, userField, transmissionIndicator;

        appData = name.getBytes();
        sSRCField = setByteSSRCName(ssrcValue);
        transmissionPriorityField = setTransmissionPriorityField(transmissionPriorityVal);
        userField = setUserIDField(userIDVal);
        transmissionIndicator = setTransmissionIndicatorIDField(transmissionIndicatorVal);
        // For a 4-char user ID this gives (8 + 4 + 8 + 4) / 4 = 6.
        int totalRtcpLength = (rtcpHeaderSize + transmissionPriorityField.length + userField.length +
                transmissionIndicator.length) / 4;
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);

        // This also counts the 4 name bytes. With the same user ID the packet is 8 + 4 + 4 + 8 + 4
        // = 28 bytes.
        byte[] packet = new byte[rtcpHeaderSize + appData.length + transmissionPriorityField.length + userField.length
                + transmissionIndicator.length];

        packet[0] = setHeader();
        packet[1] = (byte) rtcpPayloadType;
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
        // The SSRC starts at 4, the name at 8 and the priority at 12, followed back to back by the
        // user ID and the indicator.
        System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
        System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
        System.arraycopy(transmissionPriorityField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length, transmissionPriorityField.length);
        System.arraycopy(userField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + transmissionPriorityField.length, userField.length);
        System.arraycopy(transmissionIndicator, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + transmissionPriorityField.length + userField.length, transmissionIndicator.length);

        logger.debug("RTCP packet sent");

        return packet;
    }
}
