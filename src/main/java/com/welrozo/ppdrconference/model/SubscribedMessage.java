/*
 * Envelope with a forwarded flag, host name, an Integer event code that may be null, and an
 * untyped payload.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubscribedMessage {
	
	private boolean forwarded;
	private String hostName;
	private Integer event;
	private Object data;

}
