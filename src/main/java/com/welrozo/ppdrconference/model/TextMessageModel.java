/*
 * Text message with ID, type, sender, body and recipient array. Lombok's accessors pass that array
 * reference through without copying it.
 */
package com.welrozo.ppdrconference.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TextMessageModel {

	private String messageId;
	private String messageType;
	private String[] recipients;
	private String messageSentBy;
	private String message;

}
