/*
 * Exposes the floor control REST API: conference and participant lists, joining or shifting a user
 * into a conference, and requesting or releasing the audio floor, the video floor and video
 * streams. Lookups go to FloorControlService, while session and floor actions go to
 * RTCPServerService. Those actions pass the user id before the conference id, although the paths
 * put the conference first. Each handler logs under its event id and returns HTTP 200 when the
 * RequestResponse status is 0 and 400 otherwise. Any exception becomes a -1001 body with HTTP 400,
 * not 500. The PTT endpoints take no ids and find the participant from the caller's IP instead.
 */
package com.welrozo.ppdrconference.controller;

import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.HTTPHelper;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.service.FloorControlService;
import com.welrozo.ppdrconference.service.RTCPServerService;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2/floor")
@RestController
public class FloorController {
	private static final Logger logger = LogManager.getLogger(FloorController.class);
	/**
	 * Both services are field-injected by Spring and shared by all requests; the controller itself
	 * keeps no per-request state.
	 */
	@Autowired
	RTCPServerService rtcpServerService;
	@Autowired
	FloorControlService floorControlService;

	@GetMapping("/conferenceList")
	public ResponseEntity<RequestResponse> conferenceList() {
		try {
			logger.info("EventId={} Fetch Conference List", Constants.EVENT.API_FETCH_CONFERENCE_LIST);
			RequestResponse returnValue = new RequestResponse();
			// The list goes into data but no status is set, so the 200/400 choice below rests only
			// on the default status of a new RequestResponse. Errors from the service surface
			// through the catch instead.
			returnValue.setData(floorControlService.getConferenceList());
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("Unable to fetch conference list {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

	@GetMapping("/conferenceStatus/{conferenceId}")
	public ResponseEntity<RequestResponse> conferenceStatus(@PathVariable("conferenceId") String conferenceId) {
		try {
			logger.info("EventId={} GroupId={}", Constants.EVENT.API_CONFERENCE_STATUS, conferenceId);
			RequestResponse returnValue = new RequestResponse();
			// Same pattern as the list: the conference id is passed through unchanged, and any
			// lookup error reaches the caller as a -1001 body with HTTP 400.
			returnValue.setData(floorControlService.getConferenceDetail(conferenceId));
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("Unable to fetch conference list {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}

	}

	@GetMapping("/participantList/{conferenceId}")
	public ResponseEntity<RequestResponse> participantList(@PathVariable("conferenceId") String conferenceId) {
		try {
			logger.info("EventId={} Fetch Participants List for GroupId={}", Constants.EVENT.API_PARTICIPANT_LIST,
					conferenceId);
			RequestResponse returnValue = new RequestResponse();
			// Returns the participants of the given conference in data. Whether an unknown id
			// yields an empty list or an exception is decided by the service.
			returnValue.setData(floorControlService.getParticipantList(conferenceId));
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("Unable to fetch participant list {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

	@PostMapping("/join/{conferenceId}/{userId}/{accessLevel}")
	public ResponseEntity<RequestResponse> joinConference(HttpServletRequest request,
			@PathVariable("conferenceId") String conferenceId, @PathVariable("userId") String userId,
			@PathVariable("accessLevel") String accessLevel) {
		try {

			// The client IP is resolved before the join so the service receives the address the
			// request came from. The accessLevel path variable is only logged and never passed on.
			String clientIP = HTTPHelper.getRequestIp(request);
			RequestResponse returnValue = new RequestResponse();
			logger.info("EventId={} ConferenceId={} UserId={} AccessLevel={}", 
					Constants.EVENT.API_JOIN_SESSION_REQUEST_RECEIVED, conferenceId, userId, accessLevel);
			// This call returns nothing, so success is reported whenever it completes without
			// throwing.
			rtcpServerService.joinSessionHTTP(userId, conferenceId, clientIP);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

	@PostMapping("/shift/{conferenceId}/{userId}/{accessLevel}")
	public ResponseEntity<RequestResponse> shiftConference(HttpServletRequest request,
			@PathVariable("conferenceId") String conferenceId, @PathVariable("userId") String userId,
			@PathVariable("accessLevel") String accessLevel) {
		try {

			logger.info("EventId={} ConferenceId={} UserId={} AccessLevel={}", Constants.EVENT.API_SHIFT_TO_CONFERENCE,
					conferenceId, userId, accessLevel);
			String clientIP = HTTPHelper.getRequestIp(request);
			RequestResponse returnValue = new RequestResponse();
			// Shift forwards the client IP together with the fixed arguments 0, "http" and the
			// HTTP connection interface constant, marking the request as coming through this REST
			// path. Here too, accessLevel is only logged.
			rtcpServerService.shiftSessionRequestReceived(userId, conferenceId, clientIP, 0, "http", Constants.CONNECTION_INTERFACE.HTTP);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

	@PostMapping("/request/{conferenceId}/{userId}")
	public ResponseEntity<RequestResponse> requestFloor(@PathVariable("conferenceId") String conferenceId,
			@PathVariable("userId") String userId) {
		try {
			logger.info("EventId={} Request Floor for ConferenceId={} UserId={}", 
					Constants.EVENT.API_AUDIO_FLOOR_ACCESS_REQUEST_RECEIVED, conferenceId, userId);

			RequestResponse returnValue = new RequestResponse();
			// Arguments go as (userId, conferenceId), reversed from the path order. The reply
			// carries no data and becomes 400 only through an exception.
			rtcpServerService.requestFloor(userId, conferenceId);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}
	
	@PostMapping("/request-video-stream/{conferenceId}/{userId}")
	public ResponseEntity<RequestResponse> requestVideoStream(@PathVariable("conferenceId") String conferenceId,
			@PathVariable("userId") String userId) {
		try {
			logger.info("EventId={} Request Enable Video Stream for ConferenceId={} UserId={}", 
					Constants.EVENT.API_ENABLE_VIDEO_STREAM_REQUEST_RECEIVED, conferenceId, userId);

			// Unlike the floor calls, the video stream calls return their own RequestResponse, so
			// its status decides between 200 and 400. Any data or message it holds goes back
			// unchanged. A null reply from the service throws on getStatus and ends in the -1001
			// branch.
			RequestResponse returnValue = rtcpServerService.requestEnableVideoStream(userId, conferenceId);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}
	
	@PostMapping("/close-video-stream/{conferenceId}/{userId}")
	public ResponseEntity<RequestResponse> closeVideoStream(@PathVariable("conferenceId") String conferenceId,
			@PathVariable("userId") String userId) {
		try {
			logger.info("EventId={} Request Close Video Stream for ConferenceId={} UserId={}", 
					Constants.EVENT.API_CLOSE_VIDEO_STREAM_REQUEST_RECEIVED, conferenceId, userId);

			// Mirrors the enable request: the service's reply is returned as it is, with HTTP 400
			// whenever its status is non-zero.
			RequestResponse returnValue = rtcpServerService.requestCloseVideoStream(userId, conferenceId);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

	@PostMapping("/request-video/{conferenceId}/{userId}")
	public ResponseEntity<RequestResponse> requestVideoFloor(@PathVariable("conferenceId") String conferenceId,
			@PathVariable("userId") String userId) {
		try {
			logger.info("EventId={} Request Video Floor for ConferenceId={} UserId={}", 
					Constants.EVENT.API_VIDEO_FLOOR_ACCESS_REQUEST_RECEIVED, conferenceId, userId);


			RequestResponse returnValue = new RequestResponse();
			// The video floor has its own service call, separate from the audio floor's
			// requestFloor, and its outcome is not inspected.
			rtcpServerService.requestVidFloor(userId, conferenceId);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

	@PostMapping("/release/{conferenceId}/{userId}")
	public ResponseEntity<RequestResponse> releaseFloor(@PathVariable("conferenceId") String conferenceId,
			@PathVariable("userId") String userId) {
		try {
			logger.info("EventId={} Release Floor for ConferenceId={} UserId={}", 
					Constants.EVENT.API_AUDIO_FLOOR_ACCESS_RELEASED, conferenceId, userId);


			RequestResponse returnValue = new RequestResponse();
			// Release returns no result, so a 200 reply only means the service call did not throw.
			rtcpServerService.releaseFloor(userId, conferenceId);
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}
	
	@PostMapping("/requestPTT")
	public ResponseEntity<RequestResponse> requestFloorPTT(HttpServletRequest request){
		try {
			logger.info("EventId={} PTT Floor Request", Constants.EVENT.API_REQUEST_PTT_FLOOR);

			String clientIP = HTTPHelper.getRequestIp(request);
			RequestResponse returnValue = new RequestResponse();
			// The caller is identified only by the IP HTTPHelper returns. If no participant is
			// found for that address, nothing is sent to the floor service and the reply is status
			// -1 with HTTP 400, naming the IP.
			Participant participant = floorControlService.getParticipantFromIP(clientIP);
			logger.info("EventId={} PTT Floor Request from ClientIP={}", 
					Constants.EVENT.API_REQUEST_PTT_FLOOR, clientIP);

			if(participant != null) {
				// The conference comes from the participant's stored joined conference, so the
				// participant must have joined one first. E.g. a participant at IP X that joined
				// conference C requests the floor in C.
				rtcpServerService.requestFloor(participant.getParticipantNo(), participant.getJoinConference());
			}else {
				returnValue.setStatus(-1);
				returnValue.setMessage("Unable to find participant for IP : " + clientIP);
			}
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}
	
	@PostMapping("/releasePTT")
	public ResponseEntity<RequestResponse> releaseFloorPTT(HttpServletRequest request){
		try {
			logger.info("EventId={} PTT Floor Release", Constants.EVENT.API_RELEASE_PTT_FLOOR);

			String clientIP = HTTPHelper.getRequestIp(request);
			RequestResponse returnValue = new RequestResponse();
			Participant participant = floorControlService.getParticipantFromIP(clientIP);
			logger.info("EventId={} PTT Floor Release by ClientIP={}", 
					Constants.EVENT.API_RELEASE_PTT_FLOOR, clientIP);

			if(participant != null) {
				// Release uses the same IP lookup and joined conference as the PTT request, so it
				// targets whatever participant and conference are stored for that IP when the
				// release arrives.
				rtcpServerService.releaseFloor(participant.getParticipantNo(), participant.getJoinConference());
			}else {
				returnValue.setStatus(-1);
				returnValue.setMessage("Unable to find participant for IP : " + clientIP);
			}
			if (returnValue.getStatus() == 0) {
				return ResponseEntity.ok(returnValue);
			} else {
				return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
			}
		} catch (Exception e) {
			// Any exception, including one raised by the IP lookup, is reported as HTTP 400 with
			// code -1001 and the exception message.
			RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
			logger.error("where input data is wrong!! {}", returnValue.getStatus(), e);
			return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
		}
	}

}
