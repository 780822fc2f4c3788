package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class generates RTCP packets with MCPTT application-specific data
 */
public class MCPCBroadcastConnect {

    // Logs
    private static final Logger logger = LogManager.getLogger(MCPCBroadcastConnect.class);

    // Constants: rtcpHeader= version(2b)+padding(1b)+MCPTT-type(5b);payloadType= 204 for RTCP-APP; 8 byte (64b) size header
    private static final int rtcpHeaderSize = 8;
    /**
     * 204 does not fit a signed Java byte. The cast in send still writes the bit pattern 0xCC.
     */
    private static final int rtcpPayloadType = 204;
    /**
     * Four single-byte characters fill the 4-byte APP name after the SSRC. send sizes the packet
     * by this name's byte length, so a name of any other length breaks the 32-bit alignment.
     */
    private static final String name = "MCPC";

    /**
     * This method sets the version, padding, and MCPTT-Type
     */
    private byte setHeader() {

        // Fixed values
        int mcptType = 3;
        // The header byte comes out as 0x83: version 2 in the top two bits (0x80), the padding bit
        // clear, and 3 in the low five bits.
        int rtcpVersion = 2;
        int padding = 0;

        // Setting RTCP header: version(2b)+padding(1b)+MCPTT-type(5b)
        byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);
        byte paddingByte = (byte) ((padding << 5) & 0x20);
        byte mcptTypeByte = (byte) (mcptType & 0x1F);
        return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);
    }

    /**
     * This method sets the 2 first bytes of RTCP length in 32-bit chunks in network order
     */
    private byte[] setByteTotalLength(int value) {

        // Big-endian. Only the low 16 bits are kept, so a value of 0x10000 or more wraps.
        byte rtcpLengthByte1 = (byte) ((value >> 8) & 0xFF);
        byte rtcpLengthByte2 = (byte) (value & 0xFF);
        return new byte[] {rtcpLengthByte1, rtcpLengthByte2};
    }

    /**
     * This method sets the SSRC Name in network order
     */
    private byte[] setByteSSRCName(int ssrc) {

        // Big-endian. Each byte is masked, so negative values encode as their two's-complement
        // bits; -1 gives FF FF FF FF.
        byte ssrcByte1 = (byte) ((ssrc >> 24) & 0xFF);
        byte ssrcByte2 = (byte) ((ssrc >> 16) & 0xFF);
        byte ssrcByte3 = (byte) ((ssrc >> 8) & 0xFF);
        byte ssrcByte4 = (byte) (ssrc & 0xFF);
        return new byte[] {ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4};
    }

    /**
     * This method sets the MCPTT Media Stream with the values given below, including 4B (32b)
     */

    private static byte[] setMCPTTMediaStream(int mediaControlChannelValue) {

        // Media Stream Data: ID(1B)=0x00;Length(1B)=0x02;Value(2B)
        // MCPTT Floor Control for media stream=0x05; media control channel in the last byte; 4B (32b)
        int mediaStreamID = 0;
        int mediaStreamLength = 2;
        int mediaStreamValue = 5;
        byte[] mediaStreamField = new byte[4];
        mediaStreamField[0] = (byte) mediaStreamID;
        mediaStreamField[1] = (byte) mediaStreamLength;
        mediaStreamField[2] = (byte) mediaStreamValue;
        // Only the low 8 bits of the channel value are kept.
        mediaStreamField[3] = (byte) mediaControlChannelValue;
        return mediaStreamField;
    }

    /**
     * This method sets and converts the MCPTT Session ID field with the values given below into bytes
     */
    private static byte[] setMCPTTSessionField(String mcpttSessionIDStr) {

        // MCPTT Session ID: ID=0x01, Length (1B)=variable, Session Type=0x01
        int mcpttSessionFieldID = 1;
        int sessionType = 1;
        // Counts bytes in the platform default charset, not characters. A null id throws
        // NullPointerException here.
        int origLen = mcpttSessionIDStr.getBytes().length;

        //Adding null padding to ensure 32bit alignment (1B type+num.padding=4B)
        if (origLen % 4 == 0) {
            // The id is padded to a byte length of 1 mod 4. The session-type byte and the 2-byte
            // ID/length prefix then make the whole field a multiple of 4. An empty id gets one NUL
            // and gives a 4-byte field.
            mcpttSessionIDStr += "\0";
            origLen = mcpttSessionIDStr.getBytes().length;
        } else {
            if (origLen % 4 != 1) {
                int remainder = origLen % 4;
                // A remainder of 2 adds 3 NULs and a remainder of 3 adds 2. For example, "abc" (3
                // bytes) becomes 5 bytes, the length byte is 6, and the field is 8 bytes.
                for (int i = 0; i < 5 - remainder; i++) {
                    mcpttSessionIDStr += "\0";
                }
                origLen = mcpttSessionIDStr.getBytes().length;
            }
        }
        // The length counts the session-type byte plus the padded id, not the ID and length bytes.
        // The byte cast wraps once this exceeds 255.
        int mcpttSessionIDLength = origLen + 1;
        byte[] mcpttSessionIdStrData = mcpttSessionIDStr.getBytes();
        byte[] mcpttSessionField = new byte[2 + mcpttSessionIDLength];
        mcpttSessionField[0] = (byte) mcpttSessionFieldID;
        mcpttSessionField[1] = (byte) mcpttSessionIDLength;
        mcpttSessionField[2] = (byte) sessionType;
        System.arraycopy(mcpttSessionIdStrData, 0, mcpttSessionField, 3, mcpttSessionIdStrData.length);
        return mcpttSessionField;
    }

    /**
     * This method sets and converts the MCPTT Warning field with the values given below into bytes
     */
    private static byte[] setMCPTTWarning(String warningText) {

        // MCPTT Warning: ID=0x02, Length (1B)=variable
        int warningID = 2;
        int origLen = warningText.getBytes().length;

        // Adding null padding to ensure 32bit alignment (1B type+num.padding=4B)
        if (origLen % 4 != 2) {
            int remainder = origLen % 4;
            // The value is padded to a byte length of 2 mod 4 so that the 2-byte prefix makes the
            // field a multiple of 4. A remainder of 1 adds 1 NUL, 3 adds 3, and 0 adds 2. For
            // example, "hello" (5 bytes) becomes 6 and the field is 8 bytes. Empty text gives a
            // 4-byte field.
            if (remainder == 0) {
                remainder = 2;
            }
            origLen += remainder;
            for (int i = 0; i < remainder; i++) {
                warningText += "\0";
            }
        }
        byte[] warningTextData = warningText.getBytes();
        byte[] warningField = new byte[2 + origLen];
        warningField[0] = (byte) warningID;
        // The length counts only the padded text. It wraps in the byte cast above 255.
        warningField[1] = (byte) origLen;
        System.arraycopy(warningTextData, 0, warningField, 2, warningTextData.length);
        return warningField;
    }

    /**
     * This method sets the MCPTT Group ID field with the values given below into bytes
     */
    private static byte[] setMCPTTGroupIdentity(String mcpttGroupIDStr) {

        // MCPTT GRoup Identity: ID=0x03, Length (1B)=variable
        int mcpttGroupFieldID = 3;
        // Counts default-charset bytes. A null id throws NullPointerException. Padding follows the
        // warning field: 2 mod 4, so the field is a multiple of 4.
        int origLen = mcpttGroupIDStr.getBytes().length;
        // Adding null padding to ensure 32bit alignment (1B type+num.padding=4B)
        if (origLen % 4 != 2) {
            int remainder = origLen % 4;
            if (remainder == 0) {
                remainder = 2;
            }
            origLen += remainder;
            for (int i = 0; i < remainder; i++) {
                mcpttGroupIDStr += "\0";
            }
        }
        byte[] mcpttGroupIDStrData = mcpttGroupIDStr.getBytes();
        byte[] mcpttGroupField = new byte[2 + origLen];
        mcpttGroupField[0] = (byte) mcpttGroupFieldID;
        mcpttGroupField[1] = (byte) origLen;
        System.arraycopy(mcpttGroupIDStrData, 0, mcpttGroupField, 2, mcpttGroupIDStrData.length);
        return mcpttGroupField;
    }

    /**
     * This method sets the MCPTT Answer field with the values given below, including 4B (32b)
     */
    private static byte[] setMCPTTAnswer(int answerState) {

        // MCPTT Answer: ID=0x04, Length(1B)=2(fixed)
        int answerStateID = 4;
        // This is always a 4-byte field. Only the low 16 bits of answerState are written,
        // big-endian.
        int answerStateLength = 2;
        byte[] answerStateField = new byte[4];
        answerStateField[0] = (byte) answerStateID;
        answerStateField[1] = (byte) answerStateLength;
        //Setting the 2 value bytes of the field in network order
        answerStateField[2] = (byte) ((answerState >> 8) & 0xFF);
        answerStateField[3] = (byte) (answerState & 0xFF);
        return answerStateField;
    }

    /**
     * This method sets the MCPTT Inviting field with the values given below into bytes
     */
    private static byte[] setMCPTTInvite(String invitingMcpttUserID) {

        // MCPTT Inviting MCPTT User ID: ID=0x05, Length (1B)=variable
        int invitingMcpttID = 5;
        // Counts default-charset bytes. A null id throws NullPointerException. Padding follows the
        // warning field: 2 mod 4, so the field is a multiple of 4.
        int origLen = invitingMcpttUserID.getBytes().length;

        // Adding null padding to ensure 32bit alignment (1B type+num.padding=4B)
        if (origLen % 4 != 2) {
            int remainder = origLen % 4;
            if (remainder == 0) {
                remainder = 2;
            }
            origLen += remainder;
            for (int i = 0; i < remainder; i++) {
                invitingMcpttUserID += "\0";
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
     * This method builds the RTCP packet ensuring 32bit alignment and including 8B (64b) header
     * the ssrc value is only required for the header
     */
    public byte[] send(int ssrcValue, String mcpttSessionIDStr, String mcpttGroupIDStr, int mediaControlChannelValue, String warningText, int answerState, String invitingMcpttUserID, String pckIMessageKey) {

        // Blocks preparation: name, and all the above methods to generate the various compulsory blocks
        byte[] appData = name.getBytes();
        byte[] sSRCField = setByteSSRCName(ssrcValue);
        byte[] mcpttSessionField = setMCPTTSessionField(mcpttSessionIDStr);
        byte[] mcpttGroupField = setMCPTTGroupIdentity(mcpttGroupIDStr);
        byte[] mcpttMediaStreamField = setMCPTTMediaStream(mediaControlChannelValue);
        byte[] warningTextField = setMCPTTWarning(warningText);
        byte[] answerField = setMCPTTAnswer(answerState);
        byte[] invitingUserField = setMCPTTInvite(invitingMcpttUserID);
        // The RTCP length is the packet size in 32-bit words minus one. It counts the 8-byte
        // header but leaves out the 4-byte name. The division is exact because every field is a
        // multiple of 4 bytes. With all strings empty: (8 + 6*4)/4 = 8, for a 36-byte packet.
        int totalRtcpLength = (rtcpHeaderSize + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length + answerField.length + invitingUserField.length) / 4;
        byte[] rtcpLength = setByteTotalLength(totalRtcpLength);
        // The layout is the 8-byte header, then the 4-byte name, then the six fields.
        byte[] packet = new byte[rtcpHeaderSize + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length + answerField.length + invitingUserField.length];

        //Adding header, payloadType (APP=204), Total length (2 first bytes), SSRC, and mcpttData.
        packet[0] = setHeader();
        packet[1] = (byte) rtcpPayloadType;
        System.arraycopy(rtcpLength, 0, packet, 2, rtcpLength.length);
        System.arraycopy(sSRCField, 0, packet, 2 + rtcpLength.length, sSRCField.length);
        System.arraycopy(appData, 0, packet, 2 + rtcpLength.length + sSRCField.length, appData.length);
        // Each offset is the running sum of the blocks before it. Reordering blocks needs the same
        // order here and in the offsets that follow.
        System.arraycopy(mcpttSessionField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length, mcpttSessionField.length);
        System.arraycopy(mcpttGroupField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length, mcpttGroupField.length);
        System.arraycopy(mcpttMediaStreamField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length, mcpttMediaStreamField.length);
        System.arraycopy(warningTextField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length, warningTextField.length);
        System.arraycopy(answerField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length, answerField.length);
        System.arraycopy(invitingUserField, 0, packet, 2 + rtcpLength.length + sSRCField.length + appData.length + mcpttSessionField.length + mcpttGroupField.length + mcpttMediaStreamField.length + warningTextField.length + answerField.length, invitingUserField.length);
        logger.debug("RTCP packet sent");
        return packet;
    }
}
