/*
 * Mutable holder for an SSRC, reject cause, user URI, participant type and floor indicator.
 * ssrcValue is a long, so an unsigned 32-bit value fits without turning negative.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

 @Getter
 @Setter
 @ToString
public class ReceivedData {
	long ssrcValue;
	int rejectCauseValue;
	String userURIStr;
	String participantTypeValue;
	int floorIndicatorBit;
}
