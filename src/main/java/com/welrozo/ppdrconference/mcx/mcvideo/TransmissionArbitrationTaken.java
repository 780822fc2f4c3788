/*
 * Assembles one MCVideo Transmission Arbitration Taken message as an RTCP application-defined
 * packet and returns it as a byte array. The public send method first has the set* helpers build
 * each parameter as a separate identifier-length-value block. It then computes the RTCP length
 * word and writes the header byte, payload type, length, sender SSRC and four-byte APP name. The
 * five parameter blocks follow in a fixed order. No per-instance state is kept, and every
 * parameter block comes out a multiple of four bytes long, which the length computation relies on.
 */
package com.welrozo.ppdrconference.mcx.mcvideo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the MCVideo "Transmission Arbitration Taken" RTCP APP packet (APP ID "MCV1").
 */

/*
* Format of the RTCP packet.
* V=2 -> version 2   P=padding    RC=type of mcvideo message
* APP ID -> "MCV1" (MCVideo Transmission Arbitration Taken)
*
* header format                       length=(in 32-bit words -1)
* +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
* |V=2|P|RC         |    PT=204  |             length            |
* +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
* |                          SSRC/CSRC                            |
* +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
* |                         APP  ID="MCV1"                        |
* +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
* |                        Message parameter                      |
* +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
*
* Parameters format (identifier, length in octets, value):
*  4  Granted Party Identity       padded so the whole field is a multiple of 4 octets
*  5  Permission to Request Transmission   2 octets
*  8  Message Sequence Number      2 octets
*  13 Transmission Indicator       2 octets, A=0x8000 B=0x4000 C=0x2000 D=0x1000 E=0x0800
*  14 SSRC of Granted Participant  6 octets, OCTET0-3=SSRC  OCTET4,5=Spare
*/

public class TransmissionArbitrationTaken {
	private static final Logger logger = LogManager.getLogger(TransmissionArbitrationTaken.class);
	
	/**
	 * Covers the first two 32-bit words (header byte, payload type, two length bytes and the
	 * four-byte SSRC); the APP name is counted separately.
	 */
	private static final int rtcpHeaderSize = 8; // in bytes
	private static final int rtcpPayloadType = 204; //Application-Defined RTCP

	/**
	 * Its bytes are written straight after the SSRC, at offset 8.
	 */
	private static final String name="MCV1";
		
	private byte setHeader() {
		
		final int mcptType= 0x02;//RC=10
		final int rtcpVersion= 2;
		final int padding= 0;
	
		// Version goes in the top two bits, the padding flag in bit 5 and the message type in the
		// low five bits, giving 0x80 | 0x02 = 0x82.
		return (byte)((rtcpVersion << 6) & 0xC0 | (padding << 5) & 0x20 | mcptType);	
	}
	
	private byte[] setByteTotalLength(int value) {
		
		// Big-endian split of the word count; only the low 16 bits of value survive.
		final byte rtcpLengthByte1 = (byte) (((value) >> 8) & 0xff);
		final byte rtcpLengthByte2 = (byte) ((value) & 0xff);
		return new byte[] {rtcpLengthByte1,rtcpLengthByte2};		
	}
	
	private byte[] setByteSSRCName(int ssrc) {
		// The sender SSRC is written most significant byte first; each cast keeps only the low
		// eight bits of the shifted value.
		final byte ssrcByte1 = (byte) (ssrc >> 24);
		final byte ssrcByte2 = (byte) (ssrc >> 16);
		final byte ssrcByte3 = (byte) (ssrc >> 8);
		final byte ssrcByte4 = (byte) (ssrc);
		
		return new byte[] {ssrcByte1,ssrcByte2,ssrcByte3,ssrcByte4};
	}
	
	/**
	 * Builds identifier 4, a one-byte length, then the identity bytes padded with NULs.
	 */
	private static byte [] setGrantedPartyIdentity(String grantedPartyIdentityStr) {
		
		final int requestPartyIdentityID = 0x04;
		int origLen = grantedPartyIdentityStr.getBytes().length;
		
		// Pads until the byte length is 2 modulo 4, so that with the two prefix bytes the block is
		// a multiple of four: 5 bytes get 1 pad (6, block 8), 4 get 2 (6, block 8), 7 get 3 (10,
		// block 12), and 6 get none.
		if ((origLen % 4) != 2) {
			int paddingLength = origLen % 4 == 0 ? 2 : (origLen % 4);
			origLen += paddingLength;
			for (int i = 0; i < paddingLength; i++) {
				grantedPartyIdentityStr += "\0";
			}
		} 
		byte[] grantedPartyIdeStrData = grantedPartyIdentityStr.getBytes();

		byte[] grantedPartyField = new byte[2 + origLen];
		grantedPartyField[0] = (byte) requestPartyIdentityID;
		// Holds the padded identity length, without the two prefix bytes.
		grantedPartyField[1] = (byte) origLen;
		System.arraycopy(grantedPartyIdeStrData, 0, grantedPartyField, 2, grantedPartyIdeStrData.length);
		return grantedPartyField;
	}
	
	/**
	 * Identifier 5 and length 2 are followed by the value as two big-endian bytes, so 1 gives 05
	 * 02 00 01.
	 */
	private static byte[] setPermissionToReqField(int permissionRequestTransmissionValue) {        
		final int permissionRequestTransmissionID = 0x05;
        final int permissionRequestTransmissionLength = 0x02;
        byte[] permissionRequestTransmissionField = new byte[4];
        permissionRequestTransmissionField[0] = (byte) permissionRequestTransmissionID;
        permissionRequestTransmissionField[1] = (byte) permissionRequestTransmissionLength;
        permissionRequestTransmissionField[2] = (byte) ((permissionRequestTransmissionValue >> 8) & 0xff);
        permissionRequestTransmissionField[3] = (byte) (permissionRequestTransmissionValue & 0xff);
        return permissionRequestTransmissionField;
    }
	
	/**
	 * Same four-byte layout with identifier 8: sequence 300 (0x012C) gives 08 02 01 2C, and values
	 * above 0xFFFF lose their high bits.
	 */
	private static byte[] setMessageSeqField(int messageSequenceValue) {
		final int messageSequenceFieldID = 0x08;
        final int messageSequenceLength = 0x02;

        byte messageIDByte = (byte) (messageSequenceFieldID & 0xff);
        byte messageLengthByte = (byte) (messageSequenceLength & 0xff);

        byte messageSequenceByte1 = (byte) ((messageSequenceValue >> 8) & 0xff);
        byte messageSequenceByte2 = (byte) (messageSequenceValue & 0xff);

        return new byte[]{messageIDByte, messageLengthByte, messageSequenceByte1, messageSequenceByte2};

    }
	
	/**
	 * Each letter from A to E maps to a single bit, from A=0x8000 down to E=0x0800. Any other
	 * char, lowercase included, throws IllegalArgumentException. For 'C' the block is 0D 02 20 00.
	 */
	private byte[] setTransmissionIndicatorIDField(char transmissionIndicatorValueChar) {
		final int transmissionIndicatorFieldId=0x0D,transmissionIndicatorLength=0x2;
		int transmissionIndicatorValue  = 0x0000;

		if (transmissionIndicatorValueChar == 'A') {
			transmissionIndicatorValue = 0X8000;
		} else if (transmissionIndicatorValueChar == 'B') {
			transmissionIndicatorValue  = 0x4000;
		} else if (transmissionIndicatorValueChar == 'C') {
			transmissionIndicatorValue  = 0x2000;
		} else if (transmissionIndicatorValueChar == 'D') {
			transmissionIndicatorValue  = 0x1000;
		} else if (transmissionIndicatorValueChar == 'E') {
			transmissionIndicatorValue  = 0x0800;
		} else {
			throw new IllegalArgumentException("Invalid transmission indicator value");
		}
		byte[] transmissionIndicatorValueData = new byte[2];
		transmissionIndicatorValueData[0] = (byte) ((transmissionIndicatorValue >> 8) & 0xFF);
		transmissionIndicatorValueData[1] = (byte) (transmissionIndicatorValue & 0xFF);
		byte[] transmissionIndicator = new byte[2 + transmissionIndicatorValueData.length];
		transmissionIndicator[0] = (byte) (transmissionIndicatorFieldId & 0xFF);
		transmissionIndicator[1] = (byte) (transmissionIndicatorLength & 0xFF);

		System.arraycopy(transmissionIndicatorValueData, 0, transmissionIndicator, 2, transmissionIndicatorValueData.length);
		return transmissionIndicator;
	}
	
	/**
	 * Builds an eight-byte block: identifier 14, length 6, the granted participant's SSRC
	 * big-endian, then two zero spare bytes. It is the only public helper and needs no instance.
	 */
	public static byte[] setGrantedParticipantTransmissionField(int grantedParticipantTransmissionValue) {
		final int ssrcFieldId = 0x0E;
		final int ssrcLength = 0x06;
		int ssrcSpare = 0x0000;

		byte[] ssrcOfGrantedParticipant = new byte[8];
		ssrcOfGrantedParticipant[0] = (byte) (ssrcFieldId & 0xFF);
		ssrcOfGrantedParticipant[1] = (byte) (ssrcLength & 0xFF);

		// Splitting int value into bytes and assigning to corresponding array indices
		ssrcOfGrantedParticipant[2] = (byte) ((grantedParticipantTransmissionValue >> 24) & 0xFF);
		ssrcOfGrantedParticipant[3] = (byte) ((grantedParticipantTransmissionValue >> 16) & 0xFF);
		ssrcOfGrantedParticipant[4] = (byte) ((grantedParticipantTransmissionValue >> 8) & 0xFF);
		ssrcOfGrantedParticipant[5] = (byte) (grantedParticipantTransmissionValue & 0xFF);

		ssrcOfGrantedParticipant[6] = (byte) (ssrcSpare & 0xFF);
		ssrcOfGrantedParticipant[7] = (byte) (ssrcSpare & 0xFF);
		return ssrcOfGrantedParticipant;
	}

	/**
	 * Builds the Transmission Arbitration Taken packet with the granted party identity, permission to request
	 * transmission, message sequence number, transmission indicator and SSRC of the granted participant.
	 */
	public byte[] send(int ssrcValue, String grantedPartyIdentityStr, int permissionRequestTransmissionValue, int messageSequenceValue, char transmissionIndicatorBit, int grantedParticipantTransmissionValue) {
		
		// Every block is built before the buffer is allocated, so a bad transmission indicator or
		// a null identity throws before any packet bytes exist.
		final byte []sSRC=setByteSSRCName(ssrcValue); 
		final byte[] appData=name.getBytes();
		final byte[] grantedPartyField = setGrantedPartyIdentity(grantedPartyIdentityStr);
		final byte[] permissionField = setPermissionToReqField(permissionRequestTransmissionValue);
		final byte[] messageSequenceField = setMessageSeqField(messageSequenceValue);
		final byte[] transmissionIndicatorField = setTransmissionIndicatorIDField(transmissionIndicatorBit);
		final byte[] ssrcOfParticipant = setGrantedParticipantTransmissionField(grantedParticipantTransmissionValue);

		// RTCP length is the packet size in 32-bit words minus one, and leaving the four APP name
		// bytes out of this sum subtracts exactly that word. For identity "alice", blocks total
		// 8+4+4+4+8 = 28, so length = (8+28)/4 = 9, while the buffer is 8+4+28 = 40 bytes, ten
		// words.
		final int totalRtcpLength = (rtcpHeaderSize + grantedPartyField.length + permissionField.length + messageSequenceField.length + transmissionIndicatorField.length +  ssrcOfParticipant.length) / 4;
		final byte[] rtcpLength = setByteTotalLength(totalRtcpLength);
		final byte payloadTypeByte = (byte) (rtcpPayloadType);
		final byte headerByte = setHeader();

		final byte sendBuffer[] = new byte[rtcpHeaderSize + appData.length +grantedPartyField.length + permissionField.length + messageSequenceField.length + transmissionIndicatorField.length +  ssrcOfParticipant.length];
		sendBuffer[0] = headerByte;
		sendBuffer[1] = payloadTypeByte;
		// Length goes at offset 2, SSRC at 4, APP name at 8, and the parameter blocks from 12
		// onward, each starting where the previous one ends; adding or reordering a block changes
		// every later offset sum.
		System.arraycopy(rtcpLength, 0, sendBuffer, 2, rtcpLength.length);
		System.arraycopy(sSRC, 0, sendBuffer, 2 + rtcpLength.length, sSRC.length);
		System.arraycopy(appData, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length, appData.length);
		System.arraycopy(grantedPartyField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length, grantedPartyField.length);
		System.arraycopy(permissionField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length + grantedPartyField.length, permissionField.length);
		System.arraycopy(messageSequenceField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length + grantedPartyField.length + permissionField.length, messageSequenceField.length);
		System.arraycopy(transmissionIndicatorField, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length + grantedPartyField.length + permissionField.length + messageSequenceField.length, transmissionIndicatorField.length);
		System.arraycopy(ssrcOfParticipant, 0, sendBuffer, 2 + rtcpLength.length + sSRC.length + appData.length + grantedPartyField.length + permissionField.length + messageSequenceField.length + transmissionIndicatorField.length, ssrcOfParticipant.length);
		logger.debug("RTCP packet sent");
		return sendBuffer;
	}
}
