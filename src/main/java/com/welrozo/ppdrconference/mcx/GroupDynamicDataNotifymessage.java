package com.welrozo.ppdrconference.mcx;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GroupDynamicDataNotifymessage {

	private static final Logger logger = LogManager.getLogger(GroupDynamicDataNotifymessage.class);
	
	// RTCP header size in bytes
	private static final int rtcpHeaderSize = 8;
	
	// RTCP payload type
	private static final int rtcpPayloadType = 204;

	//RTCP App name for GROUP DYNAMIC DATA
	private static final String name = "MCNC";


	
    /**

	 The structure is 32 bit/4 byte length.
	 4rd byte = RC (reception report count)  0 = specific body is present. Other values undefined.
	 	         Packet Type = 204
			PT = 204 (IANA definition for RTCP App message,RFC 3550 [3])
	 			      length 1.byte size = 8bit
				    	 PSN, SSRC/CSRC and NAME    | 1.byte
    255                                                      1   1                                                  
    012                                                      7   8                                                 31  
   +-------------------------------+--------------------------------------------------------------------------------------------++-----------------------------------------------+---------------------------------------------+--------------------------------------------------+-----------------------------------------------------------+
   |V=2|P|0 |   PT = 204            |  length in 32 bit word = total                    														 	                                      |  
   |                                                       length of this RTCP packet¿1                                               |
   +--------------------------------+--------------------------------------------------------------------------------------------+
   |  SSRC                                                                                                                          |  
   +--------------------------------+--------------------------------------------------------------------------------------------+
   |  name: ASCII "MCNC"                                                                                                            |
   +--------------------------------+--------------------------------------------------------------------------------------------+
   |      Status                    |      Status field length       |     	CPCX status field value                                 |                                       
   +--------------------------------+--------------------------------+-----------------------+--------------------------+----------------++--------------------------------+-----------------------------------------------------------+
   |      Status changing user id   |   Status changing length       |   MCPTT user id       |                          |                ||                                |                                                           |                                       
   +--------------------------------+--------------------------------+-----------------------+--------------------------+----------------++--------------------------------+-----------------------------------------------------------+
   |      Group call ongoing        |      Call ongoing granted len  |   Call ongoing text   |                          |   spare	    ||                                |                                                           |                                       
   +--------------------------------+--------------------------------+-----------------------+--------------------------+----------------++--------------------------------+-----------------------------------------------------------+
   |      Group broadcast alias     |      broadcast alias len       |   broadcast alias     |                          |                ||                                |                                                           |                                       
   +--------------------------------+--------------------------------+-----------------------+--------------------------+----------------++--------------------------------+-----------------------------------------------------------+
   |      Group rejoin alias        |      rejoin alias len          |       rejoin alias    |                          |                ||                                |                                                           |                                         
   +--------------------------------+--------------------------------+-----------------------+--------------------------+----------------++--------------------------------+-----------------------------------------------------------+
                                                      payload
	
	 ******NOTE:- payload length will increase according to data*************
    
     */
	
	
	private byte setHeader() {
		
	      int rtcpVersion = 0x02; 		//2 bits (10 constant)
	      int padding = 0x00;  				// RM accepts zero padding
	      int mcptType= 0x00;
	      byte rtcpVersionByte=(byte)((rtcpVersion<<6)&0xC0);//1100 0000
	      byte paddingByte = (byte) ((padding<<5) & 0x20); //0010 0000
	      byte mcptTypeByte = (byte) ( mcptType & 0x1F);  //0000 0000
      
	      
		return (byte)( rtcpVersionByte| paddingByte | mcptTypeByte);

	}

	
	private byte[] setByteTotalLength(int value) {
		byte rtcpLengthByte1;
		byte rtcpLengthByte2;	
		
		rtcpLengthByte1 =  (byte)((value>>8)&0x000000FF);	
		rtcpLengthByte2 =  (byte)((value )&0x000000FF);

		return new byte[]{rtcpLengthByte1,rtcpLengthByte2};
	}
	
	
	
	private byte[] setByteSSRCName(int ssrc) {
		byte ssrcByte1;
		byte ssrcByte2;
		byte ssrcByte3;
		byte ssrcByte4;

		
		ssrcByte1=(byte)((ssrc>>24)&0x000000FF);		// 24 - shifting 4 byte
		ssrcByte2=(byte)((ssrc>>16)&0x000000FF);		// 16 - shifting 3 byte
		ssrcByte3=(byte)((ssrc>>8)&0x000000FF);		// 8  - shifting 2 byte
		ssrcByte4=(byte)(ssrc&0x000000FF);
		
		return new byte[]{ssrcByte1,ssrcByte2,ssrcByte3,ssrcByte4};
	}

    /**
	Name: ASCII "MCNC"
	This may have subheading like below.
	Status
	Status changing MCPTT user ID
	Group call is ongoing
	Group broadcast alias
	Group rejoin alias

	For status field;
	0-Floor control to transmit is permitted within the MCPTT group.
	1-Floor control to transmit is not permitted within the MCPTT group.
	2-There is a pending request within the MCPTT group
	
    */
	
	
	
	private byte[] setStatusField(int statusValue) {
		byte statusIDByte;
		byte statusLengthByte;
		byte statusValueByte1;
		byte statusValueByte2;
		
		int statusID=0x00;
		int statusLength=0x02;
		
		statusIDByte=(byte)(statusID&0x000000FF);
		statusLengthByte=(byte)(statusLength&0x000000FF);
		
		statusValueByte1=(byte)((statusValue>>8)&0x000000FF);
		statusValueByte2=(byte)(statusValue&0x000000FF);
		
		return new byte[]{statusIDByte,statusLengthByte,statusValueByte1,statusValueByte2};
	}
	
	
	private byte[] setStatusChangingMCPTTUserId(String statusChangingMCPTTUserStr) {

		byte[] statusChangingMCPTTUserStrData;
		byte[] statusChangingUserField;
		
		int statusChangingMCPTTUserIdID=0x01;
		int statusChangingMCPTTUserIdLength=0x00;

		//if length is not in 32bit of word which is number of 4, that lenght plus the remainder of its division by 4 is a length calculate..	ex;7%4=3,12-7=1
		statusChangingMCPTTUserIdLength=statusChangingMCPTTUserStr.getBytes().length;
		
		if(statusChangingMCPTTUserIdLength%4!=2) {
			int remainder=statusChangingMCPTTUserIdLength%4;
			int lengthIncrement=0;
			
			if(remainder==0) lengthIncrement=2;   //if statusChangingMCPTTUserIdLength / 4 = no remainder. There is no need to add plus 1. therefore adds number 2 like ex;(0+2)/4=.5 no remainder. Remaining one include which is pad all around bits.
											 		//For that, need to add +2

			else lengthIncrement=remainder;
			
			statusChangingMCPTTUserIdLength=statusChangingMCPTTUserIdLength+lengthIncrement;
			
			for(int i=0;i<lengthIncrement;i++) {
				statusChangingMCPTTUserStr=statusChangingMCPTTUserStr+"\u0000";
			}
		}
		
		statusChangingMCPTTUserStrData=statusChangingMCPTTUserStr.getBytes();
		statusChangingUserField=new byte[2+statusChangingMCPTTUserIdLength];
		
		//constuct byte
		statusChangingUserField[0]=(byte) statusChangingMCPTTUserIdID;
		statusChangingUserField[1]=(byte) statusChangingMCPTTUserIdLength;
		System.arraycopy(statusChangingMCPTTUserStrData,0,statusChangingUserField, 2, statusChangingMCPTTUserStrData.length);
		return statusChangingUserField;
	}
	
	
	private byte[] setGroupCallOngoingField(int groupCallOngoingValue) {
		byte groupCallOngoingIDByte;
		byte groupCallOngoingLengthByte;
		byte groupCallOngoingValueByte;
		byte spareByte;
		
		int groupCallOngoingID=0x02;
		int groupCallOngoingLength=0x01;
		int spare=0x00;

		groupCallOngoingIDByte=(byte)(groupCallOngoingID&0x000000FF);
		groupCallOngoingLengthByte=(byte)(groupCallOngoingLength&0x000000FF);
		groupCallOngoingValueByte=(byte)(groupCallOngoingValue&0x000000FF);
		spareByte=(byte)(spare&0x000000FF);
		
		return new byte[]{groupCallOngoingIDByte,groupCallOngoingLengthByte,groupCallOngoingValueByte,spareByte};
	}


	private byte[] setGroupBroadcastAlias(String groupBroadCastStr) {

		byte[] groupBroadCastStrData;
		byte[] groupBroadCastAliasField;
		
		int groupBroadCastID=0x03;
		int groupBroadCastLength=0x00;

		//if length is not in 32bit of word which is number of 4, that lenght plus the remainder of its division by 4 is a length calculate..	ex;7%4=3,12-7=1
		groupBroadCastLength=groupBroadCastStr.getBytes().length;
		
		if(groupBroadCastLength%4!=2) {
			int remainder=groupBroadCastLength%4;
			int lengthIncrement=0;
			
			if(remainder==0) lengthIncrement=2;   //if groupBroadCastLength / 4 = no remainder. There is no need to add plus 1. therefore adds number 2 like ex;(0+2)/4=.5 no remainder. Remaining one include which is pad all around bits.
											 		//For that, need to add +2

			else lengthIncrement=remainder;
			
			groupBroadCastLength=groupBroadCastLength+lengthIncrement;
			
			for(int i=0;i<lengthIncrement;i++) {
				groupBroadCastStr=groupBroadCastStr+"\u0000";
			}
		}
		
		groupBroadCastStrData=groupBroadCastStr.getBytes();
		groupBroadCastAliasField=new byte[2+groupBroadCastLength];
		
		//constuct byte
		groupBroadCastAliasField[0]=(byte) groupBroadCastID;
		groupBroadCastAliasField[1]=(byte) groupBroadCastLength;
		
		System.arraycopy(groupBroadCastStrData,0,groupBroadCastAliasField, 2, groupBroadCastStrData.length);
		
		return groupBroadCastAliasField;
	}


	private byte[] setGroupRejoinAlias(String groupRejoinStr) {
		
		
		byte[] groupRejoinStrData;
		byte[] groupRejoinAliasField;
		
		int groupRejoinID=0x04;
		int groupRejoinLength=0x00;

		//if length is not in 32bit of word which is number of 4, that lenght plus the remainder of its division by 4 is a length calculate..	ex;7%4=3,12-7=1
		groupRejoinLength=groupRejoinStr.getBytes().length;
		
		if(groupRejoinLength%4!=2) {
			int remainder=groupRejoinLength%4;
			int lengthIncrement=0;
			
			if(remainder==0) lengthIncrement=2;   //if groupRejoinLength / 4 = no remainder. There is no need to add plus 1. therefore adds number 2 like ex;(0+2)/4=.5 no remainder. Remaining one include which is pad all around bits.
											 		//For that, need to add +2

			else lengthIncrement=remainder;
			
			groupRejoinLength=groupRejoinLength+lengthIncrement;
			
			for(int i=0;i<lengthIncrement;i++) {
				groupRejoinStr=groupRejoinStr+"\u0000";
			}
		}
		
		groupRejoinStrData=groupRejoinStr.getBytes();
		groupRejoinAliasField=new byte[2+groupRejoinLength];
		
		//constuct byte
		groupRejoinAliasField[0]=(byte) groupRejoinID;
		groupRejoinAliasField[1]=(byte) groupRejoinLength;
		System.arraycopy(groupRejoinStrData,0,groupRejoinAliasField, 2, groupRejoinStrData.length);
		
		
		return groupRejoinAliasField;
	}
	

	
	public byte[]send(int ssrcValue,int statusVal,String statusChangingStrValue,int groupCallOngoingValue,String groupBroadcastStrValue,String groupRejoinStrValue) {
		
		byte[] returnValue;
		
		byte[] appData;
		byte[] sSRCField;
		byte[] rtcpLength;			//packet length taking data length in consideration
		byte[] statusField;
	    byte[] statusChangingField;
		byte[] groupCallOngoingField;
		byte[] groupBroadCastAliasField;
		byte[] groupRejoinAliasField;


		appData = name.getBytes();
		sSRCField = setByteSSRCName(ssrcValue);

		statusField=setStatusField(statusVal);
	    statusChangingField=setStatusChangingMCPTTUserId(statusChangingStrValue);
		groupCallOngoingField=setGroupCallOngoingField(groupCallOngoingValue);
		groupBroadCastAliasField=setGroupBroadcastAlias(groupBroadcastStrValue);
		groupRejoinAliasField=setGroupRejoinAlias(groupRejoinStrValue);

		int totalPayLoadDataLength= rtcpHeaderSize+statusField.length+statusChangingField.length+groupCallOngoingField.length+groupBroadCastAliasField.length+groupRejoinAliasField.length;
		//as defined, total length of bytes is packet length - 1, therefore -1, that is not 24.
		rtcpLength = setByteTotalLength((totalPayLoadDataLength) / 4);
		
		returnValue=new byte[rtcpHeaderSize+appData.length+statusField.length+statusChangingField.length+groupCallOngoingField.length+groupBroadCastAliasField.length+groupRejoinAliasField.length];
    	
		
		returnValue[0]=setHeader();
		returnValue[1]=(byte) rtcpPayloadType;
		
		
	      System.arraycopy(rtcpLength, 0, returnValue, 2, rtcpLength.length);

	      System.arraycopy(sSRCField, 0, returnValue, rtcpLength.length + 2,
	    		  sSRCField.length);

	      System.arraycopy(appData, 0, returnValue, 2 + rtcpLength.length
	    		  + sSRCField.length, appData.length);

	      System.arraycopy(statusField, 0, returnValue, 2 + rtcpLength.length
	    		  + sSRCField.length+appData.length, statusField.length);
  	  
	      System.arraycopy(statusChangingField, 0, returnValue, 2 + rtcpLength.length
	    		  + sSRCField.length+appData.length+statusField.length, statusChangingField.length);

	      System.arraycopy(groupCallOngoingField, 0, returnValue, 2 + rtcpLength.length
	    		  + sSRCField.length + appData.length+statusField.length+statusChangingField.length, groupCallOngoingField.length);

	      System.arraycopy(groupBroadCastAliasField, 0, returnValue, 2 + rtcpLength.length
	    		  + sSRCField.length + appData.length+statusField.length+statusChangingField.length+groupCallOngoingField.length, groupBroadCastAliasField.length);
  	    

	      System.arraycopy(groupRejoinAliasField, 0, returnValue, 2 + rtcpLength.length
	    		  + sSRCField.length + appData.length+statusField.length+statusChangingField.length+groupCallOngoingField.length+groupBroadCastAliasField.length, groupRejoinAliasField.length);
    	    




    logger.debug("RTCP packet sent");
	
	
		return returnValue;
		
	}
	

	

	
	
}
