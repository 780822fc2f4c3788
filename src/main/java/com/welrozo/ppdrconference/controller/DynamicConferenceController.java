/*
 * Handles REST requests that attach participants to conferences, one at a time or in bulk, and
 * detach them. The work goes to DynamicConferenceService and the outcome is wrapped in a
 * RequestResponse. Each handler first logs the caller's IP, as resolved by HTTPHelper, with the
 * matching event id. Status 0 with HTTP 200 marks success, and -1 with HTTP 400 marks a failure
 * the service reported. Any exception becomes a -1001 body carrying the exception message, with
 * HTTP 500.
 */
package com.welrozo.ppdrconference.controller;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.HTTPHelper;
import com.welrozo.ppdrconference.model.DynamicConferenceRequest;
import com.welrozo.ppdrconference.model.DynamicConferenceResponse;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.service.DynamicConferenceService;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2/conference")
@RestController
public class DynamicConferenceController {
	private static final Logger logger = LogManager.getLogger(DynamicConferenceController.class);

	/**
	 * Injected by Spring after construction, so the handlers only work on a container-managed
	 * instance; on a plain new instance this field is null.
	 */
	@Autowired
	private DynamicConferenceService dynamicConferenceService;

	@PostMapping("/connect")
	public ResponseEntity<RequestResponse> connectToConference(
			@RequestBody DynamicConferenceRequest request,
			HttpServletRequest httpRequest) {
		try {
			String clientIp = HTTPHelper.getRequestIp(httpRequest);
			logger.info("EventId={} Dynamic Conference Connection Request - ConferenceNo={}, ParticipantNo={}, ClientIP={}", 
					Constants.EVENT.CONFERENCE_START_CALL, request.getConferenceNo(), request.getParticipantNo(), clientIp);

			DynamicConferenceResponse response = dynamicConferenceService.connectParticipantToConference(request);

			RequestResponse returnValue = new RequestResponse();
			returnValue.setStatus(0);
			returnValue.setData(response);

			// The service reports a refused connection through the "FAILED" string rather than an
			// exception. The reply then carries status -1 and HTTP 400 but keeps the response
			// data, so the caller sees the details. A null response from the service fails here
			// with a NullPointerException and ends in the 500 branch.
			if ("FAILED".equals(response.getConnectionStatus())) {
				returnValue.setStatus(-1);
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}

			logger.info("EventId={} Dynamic Conference Connection Successful - ParticipantNo={}", 
					Constants.EVENT.CONFERENCE_START_CALL, request.getParticipantNo());
			return ResponseEntity.ok(returnValue);

		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("EventId={} Error in dynamic conference connection", Constants.EVENT.CONFERENCE_START_CALL, e);
			return new ResponseEntity<>(returnValue, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PostMapping("/connect-bulk")
	public ResponseEntity<RequestResponse> connectMultipleToConference(
			@RequestBody DynamicConferenceRequest[] requests,
			HttpServletRequest httpRequest) {
		try {
			String clientIp = HTTPHelper.getRequestIp(httpRequest);
			logger.info("EventId={} Bulk Dynamic Conference Connection Request - Count={}, ClientIP={}", 
					Constants.EVENT.CONFERENCE_START_CALL, requests.length, clientIp);

			// Requests are connected one after another in array order, and each result sits at the
			// same index as its request; e.g. requests [A, B] give responses [result of A, result
			// of B]. An empty array yields 200 with an empty result array.
			DynamicConferenceResponse[] responses = new DynamicConferenceResponse[requests.length];
			for (int i = 0; i < requests.length; i++) {
				responses[i] = dynamicConferenceService.connectParticipantToConference(requests[i]);
			}

			// Unlike the single connect, per-item "FAILED" results are not checked here. The reply
			// is 200 with status 0 as long as no call threw, so callers must inspect each entry.
			RequestResponse returnValue = new RequestResponse();
			returnValue.setStatus(0);
			returnValue.setData(responses);

			logger.info("EventId={} Bulk Dynamic Conference Connection Completed - Count={}", 
					Constants.EVENT.CONFERENCE_START_CALL, requests.length);
			return ResponseEntity.ok(returnValue);

		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("EventId={} Error in bulk dynamic conference connection", Constants.EVENT.CONFERENCE_START_CALL,
					e);
			return new ResponseEntity<>(returnValue, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@DeleteMapping("/disconnect/{participantNo}/{conferenceNo}")
	public ResponseEntity<RequestResponse> disconnectFromConference(@PathVariable String participantNo,
			@PathVariable String conferenceNo, HttpServletRequest httpRequest) {
		try {
			String clientIp = HTTPHelper.getRequestIp(httpRequest);
			logger.info("EventId={} Disconnect Request - ParticipantNo={}, ConferenceNo={}, ClientIP={}", 
					Constants.EVENT.CONFERENCE_UPDATE_CALL, participantNo, conferenceNo, clientIp);

			// The path gives the participant before the conference, the same order the service
			// takes them. A false result maps to status -1 and HTTP 400.
			boolean success = dynamicConferenceService.disconnectParticipantFromConference(participantNo, conferenceNo);

			RequestResponse returnValue = new RequestResponse();
			if (success) {
				returnValue.setStatus(0);
				returnValue.setMessage("Participant disconnected successfully");
				logger.info("EventId={} Disconnect Successful - ParticipantNo={}", Constants.EVENT.CONFERENCE_UPDATE_CALL, participantNo);
				return ResponseEntity.ok(returnValue);
			} else {
				returnValue.setStatus(-1);
				returnValue.setMessage("Failed to disconnect participant");
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}

		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("EventId={} Error in disconnect request", Constants.EVENT.CONFERENCE_UPDATE_CALL, e);
			return new ResponseEntity<>(returnValue, HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
