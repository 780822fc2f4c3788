/*
 * Assembles an MCVideo Transmission Control Ack as an RTCP application-defined packet named
 * "MCV2". send builds three parameter blocks, computes the length word, writes header byte,
 * payload type, length, SSRC and name, then appends the source, message type and message name
 * blocks in that order. Each call returns a new 28-byte array and no state is kept between calls.
 */
package com.welrozo.ppdrconference.mcx.mcvideo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
Builds the MCVideo "Transmission Control Ack" RTCP APP packet (APP ID "MCV2").

Format of the RTCP packet.
V=2 -> version 2
P=padding
RC=type of mcvideo message = 4
APP ID -> "MCV2" (MCVideo Transmission Control Ack)
header format                       length=(in 32-bit words -1)
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|V=2|P|RC         |    PT=204  |             length            |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|                          SSRC/CSRC                            |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|                         APP  ID="MCV2"                        |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
|                        Message parameter                      |
+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

Parameters format (identifier, length in octets, value):
10 Source          2 octets
12 Message Type    2 octets, type + spare octet
16 Message Name    6 octets, "MCV0" + 2 spare octets
 */


public class TransmissionControlAck {

	private static final Logger logger = LogManager.getLogger(TransmissionControlAck.class);
	/**
	 * Counts header byte, payload type, length bytes and SSRC; the APP name is handled apart from
	 * it.
	 */
	private static final int rtcpHeaderSize = 8; // in bytes
	private static final int rtcpPayloadType = 204; //Application-Defined RTCP

	private static final String name = "MCV2";

	private byte setHeader() {
		
	   final int mcvType= 0x04;
		final int rtcpVersion= 2;
		final int padding= 0;
	
		// With version 2 and message type 4 this gives 0x80 | 0x04 = 0x84.
		return (byte)((rtcpVersion << 6) & 0xC0 | (padding << 5) & 0x20 | mcvType);	
	}
	
	private byte[] setByteTotalLength(int value) {
		
		// Keeps only the low 16 bits of the word count, high byte first.
		final byte rtcpLengthByte1 = (byte) (((value) >> 8) & 0xff);
		final byte rtcpLengthByte2 = (byte) ((value) & 0xff);
		return new byte[] {rtcpLengthByte1,rtcpLengthByte2};		
	}
	
	private byte[] setByteSSRCName(int ssrc) {
		final byte ssrcByte1 = (byte) (ssrc >> 24);
		final byte ssrcByte2 = (byte) (ssrc >> 16);
		final byte ssrcByte3 = (byte) (ssrc >> 8);
		final byte ssrcByte4 = (byte) (ssrc);

		return new byte[] {ssrcByte1,ssrcByte2,ssrcByte3,ssrcByte4};
	}
	
	/**
	 * Identifier 10 and length 2, then the source big-endian, so source 1 gives 0A 02 00 01.
	 */
	private byte[] setSourceField(int sourceValue) {
        final int sourceId = 0x000A;
        final int sourceLength = 0x0002;

        final byte sourceIDByte = (byte) (sourceId & 0xff);
        final byte sourceLengthByte = (byte) (sourceLength & 0xff);

        final byte sourceValueByte1 = (byte) ((sourceValue >> 8) & 0xff);
        final byte sourceValueByte2 = (byte) (sourceValue & 0xff);

        return new byte[]{sourceIDByte, sourceLengthByte, sourceValueByte1, sourceValueByte2};
    }

    /**
     * Only the low eight bits of the type are kept and the fourth byte is always zero, so type 3
     * gives 0C 02 03 00.
     */
    private byte[] setMessageTypeField(int messageTypeValue) {
        final int messageTypeId = 0x000C;
        final int messageTypeLength = 0x0002;
        final int messageSpare = 0x0000;

        final byte messageIDByte = (byte) (messageTypeId & 0xff);
        final byte messageLengthByte = (byte) (messageTypeLength & 0xff);

        final byte messageTypeByte = (byte) (messageTypeValue & 0xff);
        final byte messageSpareByte = (byte) (messageSpare & 0xff);

        return new byte[]{messageIDByte, messageLengthByte, messageTypeByte, messageSpareByte};
    }

    /**
     * Fixed eight-byte block: 10 06, the "MCV0" bytes at offsets 2 to 5, and zero spare bytes at 6
     * and 7, so the name must encode to four bytes to leave the spares untouched.
     */
    public byte[] setMessageNameField() {
        final int messageNameId = 0x0010;
        final int messageNameLength = 0x0006;
        final String messageNameValue = "MCV0";
        final int messageNameSpare = 0x0000;

        byte[] messageNameData = messageNameValue.getBytes();
        byte[] messageNameField = new byte[8];
        messageNameField[0] = (byte) (messageNameId & 0xff);
        messageNameField[1] = (byte) (messageNameLength & 0xff);
        System.arraycopy(messageNameData, 0, messageNameField, 2, messageNameData.length);

        // Adding message spare bits
        messageNameField[6] = (byte) ((messageNameSpare >> 8) & 0xff);
        messageNameField[7] = (byte) (messageNameSpare & 0xff);

        return messageNameField;
    }

	/**
	 * ssrcValue fills the packet's own SSRC word, while sourceValue and messageTypeValue go into
	 * the parameter blocks.
	 */
	public byte[] send(int ssrcValue, int sourceValue, int messageTypeValue) {

		final byte[] appData = name.getBytes();
		final byte []sSRC=setByteSSRCName(ssrcValue);

		final byte[] sourceField = setSourceField(sourceValue);
        final byte[] messageTypeField = setMessageTypeField(messageTypeValue);
        final byte[] messageNameField = setMessageNameField();

		// Blocks total 4+4+8 = 16 bytes, so length = (8+16)/4 = 6 while the buffer is 8+4+16 = 28
		// bytes, seven words; omitting the APP name from this sum supplies the minus one.
		final int totalRtcpLength = (rtcpHeaderSize  + sourceField.length + messageTypeField.length + messageNameField.length) / 4;
		final byte[] rtcpLength = setByteTotalLength(totalRtcpLength);
		final byte payloadTypeByte = (byte) (rtcpPayloadType);
		final byte headerByte = setHeader();

		final byte sendBuffer[] = new byte[rtcpHeaderSize + appData.length  + sourceField.length + messageTypeField.length + messageNameField.length];
		sendBuffer[0] = headerByte;
		sendBuffer[1] = payloadTypeByte;
		// Length sits at offset 2, SSRC at 4, APP name at 8, source at 12, message type at 16 and
		// message name at 20.
		System.arraycopy(rtcpLength, 0, sendBuffer, 2, rtcpLength.length);
		System.arraycopy(sSRC, 0, sendBuffer, 2 + rtcpLength.length, sSRC.length);

		System.arraycopy(appData, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length, appData.length);
		System.arraycopy(sourceField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length, sourceField.length);
		System.arraycopy(messageTypeField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length + sourceField.length, messageTypeField.length);
		System.arraycopy(messageNameField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length + sourceField.length + messageTypeField.length, messageNameField.length);
		logger.debug("RTCP packet sent");
		return sendBuffer;
	}
}
