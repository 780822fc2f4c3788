package com.welrozo.ppdrconference.mcx;

import com.welrozo.ppdrconference.service.RTCPServerService;

import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class Heartbeat {

	private static final Logger logger = LogManager.getLogger(Heartbeat.class);

	// RTCP header size in bytes
	private static final int rtcpHeaderSize = 8;

	// RTCP payload type
	private static final int rtcpPayloadType = 204;

	// RTCP App name for heartbeat message
	private static final String name = "ALIV";
	
	
	@Autowired
	RTCPServerService rtcpServerService;

	/**
	 * 
	 * Set the RTCP header information
	 * 
	 * 0                   1                   2                   3 
	 * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 
	 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
	 * |V=2|P|reserved | PT | length | 
	 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
	 * | SSRC | 
	 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
	 * | name (ASCII) | 
	 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+ 
	 * =subtype
	 *  data ..=
	 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	 * 
	 * 
	 * **** MCPT Heartbeat message, subtype 0
	 * 
	 * @return header of the rtpcp packet
	 * 
	 */

	private byte setHeader() {

		int rtcpVersion = 0x02; // 2 bits
		int padding = 0x00; // RM accepts zero padding
		int mcptType = 0x00; // define "0," for for MCPT heartbeat

		byte rtcpVersionByte = (byte) ((rtcpVersion << 6) & 0xC0);// 1100
																	// 0000
		byte paddingByte = (byte) ((padding << 5) & 0x20); // 0010 0000
		byte mcptTypeByte = (byte) (mcptType & 0x1F); // 0000 0000

		return (byte) (rtcpVersionByte | paddingByte | mcptTypeByte);

	}

	private byte[] setByteTotalLength(int value) {
		byte rtcpLengthByte1;
		byte rtcpLengthByte2;

		rtcpLengthByte1 = (byte) ((value >> 8) & 0x000000FF);
		rtcpLengthByte2 = (byte) ((value) & 0x000000FF);

		return new byte[] { rtcpLengthByte1, rtcpLengthByte2 };
	}

	private byte[] setByteSSRCName() {
		byte ssrcByte1;
		byte ssrcByte2;
		byte ssrcByte3;
		byte ssrcByte4;

		int ssrc = 0x0000270F; // ssrc value for MCPT heartbeat
		ssrcByte1 = (byte) ((ssrc >> 24) & 0x000000FF); // 24 - shifting 4 byte
		ssrcByte2 = (byte) ((ssrc >> 16) & 0x000000FF); // 16 - shifting 3 byte
		ssrcByte3 = (byte) ((ssrc >> 8) & 0x000000FF); // 8 - shifting 2 byte
		ssrcByte4 = (byte) (ssrc & 0x000000FF);

		return new byte[] { ssrcByte1, ssrcByte2, ssrcByte3, ssrcByte4 };
	}

	/**
	 * 
	 * set custom field - random value generated with prefix
	 * 
	 * @param customString
	 *            -prefix
	 * @return the ALIV data field
	 * 
	 */
	private byte[] setCustomField(String customString) {

		byte[] customData;
		byte[] customDataField;

		Random random = new Random();
		int randomNumber = random.nextInt();

		String customValue = customString + randomNumber;

		int customID = 0x00;
		int origLen = customValue.getBytes().length;

		// if length is not in 32bit of word which is number of 4, that lenght
		// plus the remainder of its division by 4 is a length calculate..
		// ex;7%4=3,12-7=1

		if (origLen % 4 != 2) {

			int remainder = origLen % 4;
			int paddingLength = 0;

			if (remainder == 0)
				paddingLength = 2;

			else
				paddingLength = remainder;

			origLen = origLen + paddingLength;

			for (int i = 0; i < paddingLength; i++) {
				customValue = customValue + "\u0000";
			}
		}

		customData = customValue.getBytes();
		customDataField = new byte[2 + origLen];

		// constuct byte
		customDataField[0] = (byte) customID;
		customDataField[1] = (byte) origLen;
		System.arraycopy(customData, 0, customDataField, 2, customData.length);

		return customDataField;

	}

	/******
	 * MAIN Method for Heartbeat Message
	 * builds the RTCP APP heartbeat packet
	 * 
	 * @param customString
	 *      -prefix
	 * @return aliv heatbeat packet
	 *     
	 */

	public byte[] send(String customString) {

		byte[] returnValue;

		byte[] appData;
		byte[] rtcpLength; // packet length taking into consideration of data
							// field
		byte[] sSRCField;

		// reserving "ALIV" 4 BYTE
		appData = name.getBytes();

		// setting ssrc 4 byte
		sSRCField = setByteSSRCName();

		//seting rtcp packet customdata value field
		byte[] customDataField = setCustomField(customString);

		// total packet length without first byte /4 , as defined, total length
		// of bytes is packet length - 1, therefore -1, that is not 24.
		rtcpLength = setByteTotalLength((rtcpHeaderSize + customDataField.length) / 4);// 1
																						// 32
																						// bit
																						// word=4
																						// bytes

		// build the packet: Header (8 bytes), ssrc (4 bytes),name
		returnValue = new byte[rtcpHeaderSize + appData.length
				+ customDataField.length];

		returnValue[0] = setHeader();
		returnValue[1] = (byte) rtcpPayloadType;

		// now add the length for the packet
		System.arraycopy(rtcpLength, 0, returnValue, 2, rtcpLength.length);

		// ssrc copy to byte array
		System.arraycopy(sSRCField, 0, returnValue, rtcpLength.length + 2,
				sSRCField.length);

		// name change to byte and copy to byte array
		System.arraycopy(appData, 0, returnValue, 2 + rtcpLength.length
				+ sSRCField.length, appData.length);

		// custom data field copy to byte array
		System.arraycopy(customDataField, 0, returnValue, 2 + rtcpLength.length
				+ sSRCField.length + appData.length, customDataField.length);

		logger.debug("RTCP packet sent");

		return returnValue;

	}

	
	

}
