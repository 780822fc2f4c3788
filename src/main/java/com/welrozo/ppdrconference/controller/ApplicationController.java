/*
 * Exposes one GET liveness endpoint that touches no service, so a monitor can tell the web layer
 * is up. It logs the check under its event id and returns HTTP 200 with a fixed message.
 */
package com.welrozo.ppdrconference.controller;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.RequestResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2/packet")
@RestController
public class ApplicationController {
	private static final Logger logger = LogManager.getLogger(ApplicationController.class);
	@GetMapping("/live")
	public ResponseEntity<RequestResponse> currentStatus() {
		RequestResponse returnValue = new RequestResponse();
		logger.info("EventId={} API is live", Constants.EVENT.API_CALL_STATUS_CHECK);
		// Only the message is set here; status and data keep whatever defaults a new
		// RequestResponse has.
		returnValue.setMessage("State Security Check Ok");
		return ResponseEntity.ok(returnValue);
	}
}
