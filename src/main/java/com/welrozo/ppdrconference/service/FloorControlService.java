/*
 * Spring service that handles floor (speaking-right) requests and participant connection state for
 * conferences, using conference, participant and VIP repositories plus a telephony component.
 * Floor assignment and participant video control go through the PTTGroup that
 * PTTEventMonitorService hands out for the conference. Floor release is applied directly to the
 * stored Conference record, and telephony is then told to mute. Connection updates reconcile the
 * participant row, create the conference row if needed, take the access level from the VIP rank
 * and report the join to telephony. Heartbeats stamp the keep-alive epoch, which
 * getParticipantFromIP then uses to pick the newest participant on an IP.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.entity.VIPMaster;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.AssignFloorStatus;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.model.VideoStreamStatus;
import com.welrozo.ppdrconference.ptt.PTTGroup;
import com.welrozo.ppdrconference.repository.ConferenceRepository;
import com.welrozo.ppdrconference.repository.ParticipantsRepository;
import com.welrozo.ppdrconference.repository.VIPMasterRepository;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class FloorControlService {
	@Autowired
	private ConferenceRepository conferenceRepository;

	@Autowired
	private ParticipantsRepository participantRepository;

	@Autowired
	private Telephony telephony;

	@Autowired
	private VIPMasterRepository vipMasterRepository;

	@Autowired
	PTTEventMonitorService pttEventMonitorService;
	@Autowired
	FloorControlHistoryService floorControlHistoryService;

	private static final Logger logger = LogManager.getLogger(FloorControlService.class);

	/**
	 * Returns null both when no participant has this id and when the repository throws; the error
	 * is logged, not propagated, so callers must null-check.
	 */
	public Participant getParticipantDetail(String userId) {
		Participant returnValue = null;
		try {
			Optional<Participant> participantValue = participantRepository.findById(userId);
			if (participantValue.isPresent()) {
				returnValue = participantValue.get();
			}
		} catch (Exception e) {
			logger.error("Error while retrieving participant details for {}", userId, e);
		}
		return returnValue;
	}

	/**
	 * Unfiltered read of every stored conference row; no paging or sorting is applied here.
	 */
	public List<Conference> getConferenceList() {
		return conferenceRepository.findAll();
	}

	public List<Conference> getConferenceStatus(String conferenceNumber) {
		return conferenceRepository.findByConferenceNo(conferenceNumber);
	}

	public List<Participant> getParticipantList(String conferenceId) {
		return participantRepository.findByJoinConference(conferenceId);
	}

	/**
	 * Same contract as getParticipantDetail: null for an unknown id or a repository failure.
	 */
	public Conference getConferenceDetail(String conferenceId) {
		Conference returnValue = null;
		try {
			Optional<Conference> conferenceValue = conferenceRepository.findById(conferenceId);
			if (conferenceValue.isPresent()) {
				returnValue = conferenceValue.get();
			}
		} catch (Exception e) {
			logger.error("Error while retrieving conference details for {}", conferenceId, e);
		}
		return returnValue;
	}

	/**
	 * Works under the group's own rules; this method only locates the group and returns what
	 * PTTGroup.assignFloor decides.
	 */
	public AssignFloorStatus assignFloor(String correlationId, String userId, String conferenceId, String accessType) {

		logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.FLOOR_ASSIGN_REQUEST, conferenceId,
				userId);
		// Fresh per-call id used only to tag the log lines below; it is not passed to the group.
		String accessSessionId = UUID.randomUUID().toString();
		// Default returned when no group comes back: not granted, with empty strings.
		AssignFloorStatus returnValue = new AssignFloorStatus(false, "", "");
		// getGroup creates the group on first use, so a conference that has no group yet still
		// gets one here.
		PTTGroup group = pttEventMonitorService.getGroup(conferenceId, Constants.DISCONNECT_DURATION);
		if (group == null) {
			logger.error("{} => assignFloor PTTGroup {} not found", accessSessionId, conferenceId);
			return returnValue;
		}
		logger.debug("{} => assignFloor- Group Lock Requested {} Participants {}", accessSessionId, conferenceId,
				userId);
		returnValue = group.assignFloor(correlationId, userId, conferenceId, accessType);
		return returnValue;
	}

	/**
	 * Releases only if the caller is the stored holder (controlWith equals userId); any other
	 * caller gets false and nothing changes.
	 */
	public boolean releaseFloor(String correlationId, String userId, String conferenceId) {
		logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.FLOOR_RELEASE_REQUEST, conferenceId,
				userId);
		boolean returnValue = false;
		Optional<Participant> participantValue = participantRepository.findById(userId);
		// The participant's stored conference takes precedence over the conferenceId argument.
		// Example: a request naming conference B from a user whose record says A releases the
		// floor in A.
		if (participantValue.isPresent() && StringUtils.hasText(participantValue.get().getJoinConference())) {
			logger.debug("releaseFloor- Participant {} is already in conference {} : Skipping request for {}", userId,
					participantValue.get().getJoinConference(), conferenceId);
			conferenceId = participantValue.get().getJoinConference();
		}
		try {
			Optional<Conference> conferenceValue = conferenceRepository.findById(conferenceId);
			if (conferenceValue.isPresent() && conferenceValue.get().getControlWith() != null
					&& conferenceValue.get().getControlWith().equals(userId)) {
				// One timestamp is shared, so the release epoch and the new call-start epoch are
				// identical.
				Long currentEpoch = Instant.now().getEpochSecond();
				// Resets every floor field together so the row cannot show a holder without a
				// session or a taken epoch; the heartbeat epoch is cleared as well.
				conferenceValue.get().setControlWith(null);
				conferenceValue.get().setSessionId(null);
				conferenceValue.get().setControlAccessLevel(0);
				conferenceValue.get().setAccessType("");
				conferenceValue.get().setFloorTakenEpoch(0L);
				conferenceValue.get().setFloorReleaseEpoch(currentEpoch);
				conferenceValue.get().setFloorTakenHeartBeatEpoch(0L);
				conferenceValue.get().setCallStartedEpoch(currentEpoch);
				// Persisted before telephony is notified, so a telephony failure lands in the
				// catch with the floor already released in storage, and false is returned.
				conferenceRepository.save(conferenceValue.get());

				// The last argument reports whether the conference still names a holder after the
				// reset above.
				telephony.muteParticipant(correlationId, conferenceId, userId,
						StringUtils.hasText(conferenceValue.get().getControlWith()));
				returnValue = true;
			} else {
				logger.debug("Unable to release floor for user id {} in conference {} ", userId, conferenceId);
			}
		} catch (Exception e) {
			logger.error("Error in Unable to release floor to {} for conference {}", userId, conferenceId, e);
		}
		return returnValue;

	}

	/**
	 * Steps: reconcile any existing participant row with the new ip, port and mode; ensure the
	 * conference row exists; take the access level from VIPMaster; save the participant; tell
	 * telephony. Returns true only if every step inside the try succeeds.
	 */
	public boolean updateParticipantConnectionDetails(String correlationId, String userId, String ipAddress,
			Integer port, String conferenceId, String mode, Integer connectionInterface) {
		logger.info("EventId={} GroupId={} ParticipantId={} IPAddress={} Port={} Mode={}",
				Constants.EVENT.FLOOR_UPDATE_CONNECTION_DETAILS, conferenceId, userId, ipAddress, port, mode);
		boolean returnValue = false;
		Optional<Participant> participantValue = participantRepository.findById(userId);
		if (participantValue.isPresent()) {
			// A changed mode is only logged here; the stored record is overwritten with the new
			// values further down.
			if (!participantValue.get().getMode().equals(mode)) {
				logger.info(
						"Participant {} mode changed from {} to {}, removing the existing participant connection info",
						userId, participantValue.get().getMode(), mode);
			} else {
				// Clean-up only runs when the mode is unchanged and empty, the case the log calls
				// RTCP mode.
				if (!(StringUtils.hasText(mode))) {
					logger.info("RTCP Mode being used by {}, validating connection details", userId);
					// check if the same ip and port exists in the database
					if (participantValue.get().getConnectedIpAddress().equals(ipAddress)
							&& participantValue.get().getPort().equals(port)
							&& participantValue.get().getJoinConference().equals(conferenceId)) {
						logger.debug("Participant {} already connected with ip {} and port {} to conference {}", userId,
								ipAddress, port, conferenceId);

						// Same address and same conference: every other participant row registered
						// on this ip:port is deleted, leaving this user as the single owner of
						// that endpoint.
						participantRepository.findByConnectedIpAddressAndPortOrderByKeepAliveEpochDesc(ipAddress, port)
								.forEach(participant -> {
									if (!participant.getParticipantNo().equals(userId)) {
										logger.debug(
												"Removing participant {} with ip {} and port {} from conference {}",
												participant.getParticipantNo(), participant.getConnectedIpAddress(),
												participant.getPort(), participant.getJoinConference());
										participantRepository.deleteById(participant.getParticipantNo());
									}
								});
					} else {

						logger.debug("Participant {} already connected with different ip {} and port {} to conference {}",
								userId, participantValue.get().getConnectedIpAddress(),
								participantValue.get().getPort(), participantValue.get().getJoinConference());
						// Own row deleted when address or conference differs; participantValue
						// still holds the loaded object, so the branch at 206 updates and saves
						// that object rather than building a new one.
						participantRepository.deleteById(userId);
					}
				}
			}
		}
		logger.debug("Participant {} joined conference {} from ip {}:{}", userId, conferenceId, ipAddress, port);
		try {
			Optional<Conference> conference = conferenceRepository.findById(conferenceId);
			// Creates an empty conference with no holder on the first join.
			if (!conference.isPresent()) {
				Conference dataToSave = new Conference();
				dataToSave.setConferenceNo(conferenceId);
				dataToSave.setConferenceStatus("");
				dataToSave.setControlWith(null);
				dataToSave.setControlAccessLevel(0);
				dataToSave.setAccessType("");
				try {
					conferenceRepository.save(dataToSave);
				} catch (DataIntegrityViolationException e) {
					logger.debug("Conference {} was created by another join at the same time", conferenceId);
				}
			}

			Optional<VIPMaster> vipMasterValue = vipMasterRepository.findById(userId);
			// Access level comes from the VIP rank parsed as an integer, e.g. rank "3" gives 3; a
			// missing or blank rank gives 0, and a non-numeric rank throws into the outer catch,
			// so the method returns false.
			Integer accessLevel = 0;
			if (vipMasterValue.isPresent() && StringUtils.hasText(vipMasterValue.get().getRank())) {
				accessLevel = Integer.parseInt(vipMasterValue.get().getRank());
			}

			if (participantValue.isPresent()) {
				participantValue.get().setConnectedIpAddress(ipAddress);
				participantValue.get().setPort(port);
				participantValue.get().setJoinConference(conferenceId);
				participantValue.get().setMode(mode);
				participantValue.get().setAccessLevel(accessLevel);
				participantValue.get().setConnectionInterface(connectionInterface);
				participantRepository.save(participantValue.get());


				logger.debug("Participant {} joined conference {} with access level {}", userId, conferenceId,
						participantValue.get().getAccessLevel());
			} else {
				Participant dataToSave = new Participant();
				dataToSave.setParticipantNo(userId);
				dataToSave.setConnectedIpAddress(ipAddress);
				dataToSave.setPort(port);
				dataToSave.setJoinConference(conferenceId);
				dataToSave.setMode(mode);
				dataToSave.setAccessLevel(accessLevel);
				dataToSave.setConnectionInterface(connectionInterface);
				participantRepository.save(dataToSave);				

				logger.debug("Participant {} joined conference {} with access level {}", userId, conferenceId,
						dataToSave.getAccessLevel());
			}
			// Telephony is told only after the participant row is saved.
			telephony.participantJoinConference(correlationId, conferenceId, userId);
			returnValue = true;
		} catch (Exception e) {
			logger.error("Unable to save connection details of participant {} ", userId, e);
		}
		return returnValue;
	}

	/**
	 * Returns false for an unknown participant or on any exception, including a null packetType.
	 */
	public boolean updateKeepAlive(String userId, String packetType) {
		boolean returnValue = false;
		logger.info("EventId={} ParticipantId={}", Constants.EVENT.FLOOR_HEART_BEAT, userId);
		try {
			Optional<Participant> participantValue = participantRepository.findById(userId);
			if (participantValue.isPresent()) {
				participantValue.get().setKeepAliveEpoch(Instant.now().getEpochSecond());
				participantRepository.save(participantValue.get());

				// An "IHF" packet also refreshes the floor state through telephony, with an empty
				// correlation id and the participant's stored conference.
				if (packetType.equals("IHF")) {
					logger.info("EventId={} GroupId={} ParticipantId={}", Constants.EVENT.I_HAVE_FLOOR_RECEIVED,
							participantValue.get().getJoinConference(), userId);
					telephony.haveTheFloorUpdate("", participantValue.get().getJoinConference(), userId, true);
				}
				logger.debug("Send keep alive message to client: {} ", userId);
				returnValue = true;
			}
		} catch (Exception e) {
			logger.error("Unable to Send keep alive message to client: {} ", userId, e);
		}
		return returnValue;
	}

	/**
	 * Ordered by keep-alive epoch descending, so element 0 is the most recently heard participant
	 * on this IP; returns null if none.
	 */
	public Participant getParticipantFromIP(String clientIP) {
		List<Participant> participants = participantRepository.findByConnectedIpAddressOrderByKeepAliveEpochDesc(clientIP);
		if (participants.isEmpty()) {
			return null;
		}
		return participants.get(0);
		 
	}

	/**
	 * Any status other than "Started", ignoring case, is handled as a stop.
	 */
	public void updateGroupStreamStatus(VideoStreamStatus videoStreamStatus) {

		Boolean isStarted =videoStreamStatus.getStatus().equalsIgnoreCase("Started");
		Long currentEpoch = Instant.now().getEpochSecond();


		if (isStarted) {
			// Each started stream gets a new session id, stored on the conference and handed to
			// the async recording so both refer to the same session.
			String videoStreamSessionId = UUID.randomUUID().toString();
			conferenceRepository.updateGroupStreamStatus(videoStreamStatus.getConferenceNo(),
					videoStreamStatus.getVideoStreamBy(),
					videoStreamStatus.getStreamId(),
					videoStreamStatus.getStatus().equalsIgnoreCase("Stopped") ? "" : videoStreamStatus.getStatus(),
					currentEpoch, videoStreamSessionId);
			logger.info("EventId={} Received updateGroupStreamStatus: {} ",Constants.EVENT.API_UPDATE_GROUP_STREAM_STATUS, videoStreamStatus);
			Conference conference = getConferenceDetail(videoStreamStatus.getConferenceNo());
			floorControlHistoryService.startRecordingVideoAsync(conference,videoStreamSessionId);
				
		} else{

			// The conference is read before the stream fields are cleared, so the previous
			// streamer and the stream data are still available for the history video and the group
			// update.
			Conference conference = getConferenceDetail(videoStreamStatus.getConferenceNo());
			 String videoStreamControlWith = conference.getVideoStreamControlWith();
			 floorControlHistoryService.generateFloorControlHistoryVideo(conference,currentEpoch);
			// Clears streamer, stream id, status, epoch and session id.
			conferenceRepository.updateGroupStreamStatus(videoStreamStatus.getConferenceNo(), "","", "", 0L,"");
			PTTGroup group = pttEventMonitorService.getGroup(videoStreamStatus.getConferenceNo(),
					Constants.DISCONNECT_DURATION);
			if (group != null) {
				// Process video stream status update through PTTGroup
				group.updateVideoStreamStatus( "",videoStreamControlWith,videoStreamStatus.getConferenceNo(), false);
			}

			logger.info("EventId={} Received updateGroupStreamStatus: {} ",Constants.EVENT.API_UPDATE_GROUP_STREAM_STATUS, videoStreamStatus);
		}
	}

	/**
	 * Returns status -2 with a message when no group is found; otherwise the group's own response.
	 */
	public RequestResponse updateParticipantVideoStreamStatus(String correlationId, String userId, String conferenceId,
			Boolean controlStatus) {
		PTTGroup group = pttEventMonitorService.getGroup(conferenceId, Constants.DISCONNECT_DURATION);

		if (group == null) {
			RequestResponse returnValue = new RequestResponse();
			logger.error("{} => assignFloor PTTGroup {} not found", correlationId, conferenceId);			 
			returnValue.setStatus(-2);
			returnValue.setMessage("PTT Group not found");
			return returnValue;
		}
		
		return group.updateVideoStreamStatus(correlationId,  userId, conferenceId, controlStatus);
	}
 
}
