/*
 * Bundles a URL, frame width and height, record type and extra switch text. Lombok's all-arguments
 * constructor takes them in declaration order.
 */
package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
 public class RecordingRequest {

	private String url;
	private int width;
	private int height;
	private String recordType;
	private String extraChromeSwitches;


	}
