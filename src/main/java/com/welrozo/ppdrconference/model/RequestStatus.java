/*
 * Pairs a status code with a queue position. Only an all-arguments constructor exists, taking
 * status first.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class RequestStatus {

	private int status;
	private int queuePosition;
	
}
