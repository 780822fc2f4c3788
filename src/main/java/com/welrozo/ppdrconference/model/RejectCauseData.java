/*
 * Holds a reject cause value beside a field ID and a length, both of which start at 2 and can be
 * changed.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

 @Getter
 @Setter
 @ToString
public class RejectCauseData {
	int rejectCauseValue;
	int rejectCauseFieldID = 2;
	int rejectCauseLength = 2;
}
