package com.welrozo.ppdrconference.mcx;

import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeartbeatOk {

	private static final Logger logger = LogManager.getLogger(HeartbeatOk.class);
	
	// RTCP header size in bytes
	private static final int rtcpHeaderSize = 8;
	
	// RTCP payload type
	private static final int rtcpPayloadType = 204;

	//RTCP ok App name for heartbeat message
	private static final String name = "ALIV";

/**
 * 0                   1                   2                   3
  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 |V=2|P|reserved | PT=204       | length                        |
 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 | SSRC                                                          |
 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 | name (ASCII)                                                  |
 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 =subtype
 application-dependent data ..=
  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+


 ****MCPT Heartbeat ok message, subtype 1
 */
	
	
	/******
	 * 
	 * Set the RTCP header information 
	 * 		*** MCPT Heartbeat message ok, subtype 1
	 * 
	 * @return header of the rtpcp packet
	 */

	
	private byte setHeader() {
		
	      int rtcpVersion = 0x02; 		//2 bits
	      int padding = 0x00;  				// RM accepts zero padding
	      int mcptType= 0x01;
	      byte rtcpVersionByte=(byte)((rtcpVersion<<6)&0xC0);//1100 0000
	      byte paddingByte = (byte) ((padding<<5) & 0x20); //0010 0000
	      byte mcptTypeByte = (byte) ( mcptType & 0x1F);  //0000 0001
      
	      
		return (byte)( rtcpVersionByte| paddingByte | mcptTypeByte);

	}

	
	/******
	 * 
	 * To set total number of 32 bits word in total packet length (filled in 2 bytes)
     * 
     * @param value
     *        - length of value
	 *        
	 * @return rtpcp packet length
     *         
     */
	
	private byte[] setByteTotalLength(int value) {
		byte rtcpLengthByte1;
		byte rtcpLengthByte2;	
		

		rtcpLengthByte1 =  (byte)((value>>8)&0x000000FF);	
		rtcpLengthByte2 =  (byte)((value )&0x000000FF);

		return new byte[]{rtcpLengthByte1,rtcpLengthByte2};
	}
	
	
	/******
	 * To set SSRC in 32 bits word   
	 * 
	 * @return ssrc bytes
     *         
     */
	
	
	private byte[] setByteSSRCName() {
		byte ssrcByte1;
		byte ssrcByte2;
		byte ssrcByte3;
		byte ssrcByte4;

		
		int ssrc=0x00002316;   																//ssrc value for MCPT heartbeat ok
		
		ssrcByte1=(byte)((ssrc>>24)&0x000000FF);		// 24 - shifting 4 byte
		ssrcByte2=(byte)((ssrc>>16)&0x000000FF);		// 16 - shifting 3 byte
		ssrcByte3=(byte)((ssrc>>8)&0x000000FF);		// 8  - shifting 2 byte
		ssrcByte4=(byte)(ssrc&0x000000FF);
		
		return new byte[]{ssrcByte1,ssrcByte2,ssrcByte3,ssrcByte4};
	}
	
	
	private byte[] setOkField(String cuString) {
		
		
		byte[] okData;
		byte[] okDataField;
		
		Random random = new Random();
 	    int randomNumber = random.nextInt();
 	   
 	   String	customValue=cuString+randomNumber;

 	 
 	   
 		int customID=0x00;
 		int origLen=customValue.getBytes().length;
 		
 		//if length is not in 32bit of word which is number of 4, that lenght plus the remainder of its division by 4 is a length calculate..	ex;7%4=3,12-7=1
 		if(origLen%4!=2) {
 			int remainder=origLen%4;
 			int paddingLength=0;
 			
 			if(remainder==0) paddingLength=2;   //if origLen / 4 = no remainder. There is no need to add plus 1. therefore adds number 2 like ex;(0+2)/4=.5 no remainder. Remaining one include which is pad all around bits.
 											 		//For that, need to add +2

 			else paddingLength=remainder;
 			
 			origLen=origLen+paddingLength;
 			
 			for(int i=0;i<paddingLength;i++) {
 				customValue=customValue+"\u0000";
 			}
 		}
 		
 		okData=customValue.getBytes();
 		okDataField=new byte[2+origLen];
 		
 		//constuct byte
 		okDataField[0]=(byte) customID;
 		okDataField[1]=(byte) origLen;
 		System.arraycopy(okData,0,okDataField, 2, okData.length);
 		
		return okDataField;
		
	}
	
	
    /**
	 * 
	 * MAIN Method for Heartbeat ok Message 
	 *  builds the RTCP APP heartbeat ok packet
	 *  
	 * @param customString
     *        - prefix
     *        
     * @return heatbeat packet
     * 
     */
	
	public byte[]send(String customString) {
		
		byte[] returnValue;
		
		byte[] appData;
		byte[] sSRCField;
		byte[] rtcpLength;			//packet length taking data length in consideration

	    
		appData = name.getBytes();
		sSRCField = setByteSSRCName();
		
		byte[] okDataField=setOkField(customString);
		
		//total packet length without first byte /4
		//as defined, total length of bytes is packet length - 1, therefore -1, that is not 24.
		rtcpLength = setByteTotalLength((rtcpHeaderSize + okDataField.length) / 4);

		returnValue=new byte[rtcpHeaderSize+appData.length+okDataField.length];
		

		returnValue[0]=setHeader();
		returnValue[1]=(byte) rtcpPayloadType;


	      System.arraycopy(rtcpLength, 0, returnValue, 2, rtcpLength.length);

	      System.arraycopy(sSRCField, 0, returnValue, rtcpLength.length + 2,
	             sSRCField.length);

	      System.arraycopy(appData, 0, returnValue, 2 + rtcpLength.length
	             + sSRCField.length, appData.length);

	      System.arraycopy(okDataField, 0, returnValue, 2 + rtcpLength.length
	             + sSRCField.length + appData.length, okDataField.length);
	    	    

	    logger.debug("RTCP packet sent");

		
		return returnValue;
		
	}

}
