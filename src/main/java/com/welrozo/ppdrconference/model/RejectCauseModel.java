/*
 * Serializable pairing of a numeric cause with its message text, exposed only through Lombok
 * getters and setters.
 */
package com.welrozo.ppdrconference.model;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RejectCauseModel implements Serializable {

	private int cause;
	private String message;
	
}
