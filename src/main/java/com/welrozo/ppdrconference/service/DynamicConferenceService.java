/*
 * Attaches a participant to a conference at runtime and detaches it again, keeping the participant
 * row in step. connectParticipantToConference checks the request and loads the conference and the
 * participant by their numbers. It then marks the participant as in a call in that conference with
 * a join time, saves it, and asks the RTCP server service to notify the participant. Failures
 * inside its try come back as a FAILED response, and success as CONNECTING.
 * disconnectParticipantFromConference undoes the assignment only when the participant is currently
 * in the named conference, and reports the result as a boolean. The two injected repositories are
 * the only state the service holds.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.Participant;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.DynamicConferenceRequest;
import com.welrozo.ppdrconference.model.DynamicConferenceResponse;
import com.welrozo.ppdrconference.repository.ConferenceRepository;
import com.welrozo.ppdrconference.repository.ParticipantsRepository;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DynamicConferenceService {
    private static final Logger logger = LogManager.getLogger(DynamicConferenceService.class);

    
    /**
     * Both repositories are field-injected by Spring and queried by string ids, and the service
     * keeps nothing else between calls, so concurrent requests share only these beans.
     */
    @Autowired
    private ConferenceRepository conferenceRepository;
    
    @Autowired
    private ParticipantsRepository participantsRepository;
    

    
    /**
     * Connects a participant to a conference dynamically at runtime
     * 
     * @param request DynamicConferenceRequest containing all required parameters
     * @return DynamicConferenceResponse with operation status
     */
    public DynamicConferenceResponse connectParticipantToConference(DynamicConferenceRequest request) {
        logger.info("EventId={} Initiating dynamic conference connection for ConferenceNo={}, ParticipantNo={}", 
                   Constants.EVENT.CONFERENCE_START_CALL, request.getConferenceNo(), request.getParticipantNo());
        
        // The response is filled with the request's identifiers and a timestamp in epoch seconds
        // before any check, so every return path, FAILED ones included, echoes what was asked for.
        DynamicConferenceResponse response = new DynamicConferenceResponse();
        response.setConnectionEpoch(Instant.now().getEpochSecond());
        response.setConferenceNo(request.getConferenceNo());
        response.setParticipantNo(request.getParticipantNo());
        response.setConferenceColor(request.getConferenceColor());
        response.setDepartment(request.getDepartment());
        
        // Everything after this point runs in one try, so a repository or save error does not
        // reach the caller; it becomes status FAILED with the exception's message prefixed by
        // "Error: ".
        try {
            // Validate input parameters
            if (!validateRequest(request)) {
                // Validation rejects a null request or a blank conference or participant number,
                // and nothing is read from the database in that case.
                response.setConnectionStatus("FAILED");
                response.setMessage("Invalid request parameters");
                logger.error("EventId={} Invalid request parameters for dynamic conference connection", 
                           Constants.EVENT.CONFERENCE_START_CALL);
                return response;
            }
            
            // Get conference details
            Optional<Conference> conferenceOptional = conferenceRepository.findById(request.getConferenceNo());
            // The conference is checked before the participant, so when both are missing the
            // message names only the conference. The conference row is never changed here; it is
            // only handed on to the notification step.
            if (!conferenceOptional.isPresent()) {
                response.setConnectionStatus("FAILED");
                response.setMessage("Conference not found: " + request.getConferenceNo());
                logger.error("EventId={} Conference not found: {}", 
                           Constants.EVENT.CONFERENCE_START_CALL, request.getConferenceNo());
                return response;
            }
            
            Conference conference = conferenceOptional.get();
            
            // Get participant details
            Optional<Participant> participantOptional = participantsRepository.findById(request.getParticipantNo());
            if (!participantOptional.isPresent()) {
                response.setConnectionStatus("FAILED");
                response.setMessage("Participant not found: " + request.getParticipantNo());
                logger.error("EventId={} Participant not found: {}", 
                           Constants.EVENT.CONFERENCE_START_CALL, request.getParticipantNo());
                return response;
            }
            
            // The participant row records the joined conference, the in-call flag and the join
            // time in epoch seconds; disconnectParticipantFromConference later checks or clears
            // these fields.
            Participant participant = participantOptional.get();
            
            // Update participant's conference assignment
            participant.setJoinConference(request.getConferenceNo());
            participant.setIsInCall(true);
            participant.setLastCallJoinEpoch(Instant.now().getEpochSecond());
            // The save happens before the notification, so the stored participant is marked as in
            // the call even if the notification is later skipped or fails.
            participantsRepository.save(participant);
            
            logger.info("EventId={} Participant {} updated with conference {}", 
                       Constants.EVENT.CONFERENCE_START_CALL, request.getParticipantNo(), request.getConferenceNo());
            
            // Send conference connect packet to participant
            sendConferenceConnectPacket(conference, participant, request.getConferenceColor(), request.getDepartment());
            
            // CONNECTING is not a final state: sendConferenceConnectPacket catches its own errors
            // and returns early without an address or port, so reaching here only means the
            // request was handed off, not that the participant joined.
            response.setConnectionStatus("CONNECTING");
            response.setMessage("Conference connection initiated successfully");
            
            logger.info("EventId={} Conference connect packet sent to participant {}", 
                       Constants.EVENT.CONFERENCE_START_CALL, request.getParticipantNo());
            
        } catch (Exception e) {
            response.setConnectionStatus("FAILED");
            response.setMessage("Error: " + e.getMessage());
            logger.error("EventId={} Error in dynamic conference connection", 
                        Constants.EVENT.CONFERENCE_START_CALL, e);
        }
        
        return response;
    }
    
    /**
     * Sends a conference connect notification to participant via RTCP
     */
    private void sendConferenceConnectPacket(Conference conference, Participant participant, 
                                             String color, String department) {
        // The participant's address and port act only as a gate: if the address is blank or the
        // port is null, the method logs a warning and returns, and the caller still reports
        // CONNECTING.
        try {
            String participantNo = participant.getParticipantNo();
            String ipAddress = participant.getConnectedIpAddress();
            Integer port = participant.getPort();
            
            if (!StringUtils.hasText(ipAddress) || port == null) {
                logger.warn("EventId={} Participant {} has no IP/port configuration", 
                          Constants.EVENT.CONFERENCE_START_CALL, participantNo);
                return;
            }
            
            logger.debug("EventId={} Sending conference connect packet to {}:{}", 
                        Constants.EVENT.CONFERENCE_START_CALL, ipAddress, port);
            
            // Get connection interface details if available
            Integer connectionInterface = participant.getConnectionInterface() != null ? 
                                         participant.getConnectionInterface() : 0;
            
            // Send notification via RTCP service
            String correlationId = UUID.randomUUID().toString();
            // Both ids are fresh random UUIDs on every call and are not stored anywhere in this
            // class, so each notification carries its own correlation and session id.
            String sessionId = UUID.randomUUID().toString();
            
            // The join notification goes through the RTCP server service held in Constants and
            // identifies the participant by number only.
            Constants.rtcpServerService.get().sendNotificationToUserToJoinConference(
                correlationId,
                sessionId,
                participantNo
            );
            
        } catch (Exception e) {
            // Send errors are logged and swallowed here, so connectParticipantToConference cannot
            // tell a failed send from a successful one.
            logger.error("EventId={} Error sending conference connect packet", 
                        Constants.EVENT.CONFERENCE_START_CALL, e);
        }
    }
    
    /**
     * Validates the incoming request parameters
     */
    private boolean validateRequest(DynamicConferenceRequest request) {
        // A null request fails without its own log line; the caller logs the generic
        // invalid-parameters error instead.
        if (request == null) {
            return false;
        }
        
        // hasText rejects null, empty and whitespace-only values, so a conference number of three
        // spaces counts as missing.
        if (!StringUtils.hasText(request.getConferenceNo())) {
            logger.warn("Conference number is empty");
            return false;
        }
        
        if (!StringUtils.hasText(request.getParticipantNo())) {
            logger.warn("Participant number is empty");
            return false;
        }
        
        return true;
    }
    
    /**
     * Disconnects a participant from a conference dynamically
     * 
     * @param participantNo The participant to disconnect
     * @param conferenceNo The conference to disconnect from
     * @return boolean indicating success or failure
     */
    public boolean disconnectParticipantFromConference(String participantNo, String conferenceNo) {
        // Returns true only when the participant exists and its stored conference equals
        // conferenceNo; every other path, including a caught exception, returns false.
        try {
            logger.info("EventId={} Disconnecting participant {} from conference {}", 
                       Constants.EVENT.CONFERENCE_UPDATE_CALL, participantNo, conferenceNo);
            
            Optional<Participant> participantOptional = participantsRepository.findById(participantNo);
            if (!participantOptional.isPresent()) {
                logger.warn("Participant not found: {}", participantNo);
                return false;
            }
            
            Participant participant = participantOptional.get();
            // conferenceNo is the receiver of equals, so a participant whose joinConference is
            // null fails the check and returns false. A null conferenceNo throws a
            // NullPointerException, which the catch below turns into false.
            if (!conferenceNo.equals(participant.getJoinConference())) {
                logger.warn("Participant {} is not in conference {}", participantNo, conferenceNo);
                return false;
            }
            // Clearing the conference and the in-call flag reverses what
            // connectParticipantToConference set; the join epoch is kept, and a separate
            // disconnect epoch in seconds is recorded.
            participant.setJoinConference(null);
            participant.setIsInCall(false);
            participant.setLastCallDisconnectEpoch(Instant.now().getEpochSecond());
            participantsRepository.save(participant);
            
            logger.info("EventId={} Participant {} disconnected from conference {}", 
                       Constants.EVENT.CONFERENCE_UPDATE_CALL, participantNo, conferenceNo);
            
            return true;
            
        } catch (Exception e) {
            logger.error("EventId={} Error disconnecting participant from conference", 
                        Constants.EVENT.CONFERENCE_UPDATE_CALL, e);
            return false;
        }
    }
}
