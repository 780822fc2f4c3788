/*
 * Mutable holder for an event name together with its caller and channel IDs.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SIPEvent {

	private String eventName;
	private String callerId;
	private String channelId;

}
