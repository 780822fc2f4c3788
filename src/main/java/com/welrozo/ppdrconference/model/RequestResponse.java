/*
 * Response envelope carrying status, message, detail, an untyped data payload, event status and
 * timestamp. The no-argument constructor sets both statuses to 0, so they are never null.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class RequestResponse {

	private Integer status;
	private String message;
	private String messageDetail;
	private Object data;
	private Integer eventStatus;
	private Long timestamp;

	public RequestResponse() {
		status = 0;
		eventStatus = 0;
	}

}
