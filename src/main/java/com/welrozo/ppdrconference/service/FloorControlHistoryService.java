/*
 * Writes history rows for push-to-talk floor sessions and video stream sessions, and drives the
 * start and stop of recordings on an external recording server over HTTP. The three generate
 * methods follow the same path: require a non-empty holder, return early if a row already exists
 * for the session id, take the designation from the first matching extension or fall back to the
 * holder's number, save the row, then request that the recording for that session id be stopped.
 * The start and stop helpers build their URLs from the configured recording server base URL and
 * skip the call when that URL or the session id is blank. They POST through one shared
 * RestTemplate and only log the result. Public async wrappers run those helpers off the caller's
 * thread and return a CompletableFuture, and getFloorControlHistory reads all rows back in
 * start-time order.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.entity.Extension;
import com.welrozo.ppdrconference.entity.FloorControlHistory;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.RecordingRequest;
import com.welrozo.ppdrconference.repository.ExtensionRepository;
import com.welrozo.ppdrconference.repository.FloorControlHistoryRepository;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class FloorControlHistoryService {

    private static final Logger logger = LogManager.getLogger(FloorControlHistoryService.class);
    
    /**
     * History rows are de-duplicated by looking them up by session id, and extensions are looked
     * up by extension number to fill each row's designation.
     */
    @Autowired
    private FloorControlHistoryRepository floorControlHistoryRepository;

    @Autowired
    private ExtensionRepository extensionRepository;

    
    // RestTemplate for HTTP calls to recording server
    private final RestTemplate restTemplate = new RestTemplate();

    
    /**
     * Builds a PTT-SESSION row from explicit arguments rather than from a Conference, with
     * sessionStartedBy as both the participant and the fallback designation. A null or empty
     * sessionStartedBy saves nothing and stops no recording; it only logs a warning.
     */
    public void generatePTTCallHistory(
            String conferenceNo, 
            String sessionId, 
             String sessionStartedBy, 
            long sessionStartEpoch, 
            long sessionEndEpoch) {
        if (sessionStartedBy != null && !sessionStartedBy.isEmpty()) {

            logger.info("Generating floor control history for conference: {}, participant: {}, " +
                       "floor taken epoch: {}, floor release epoch: {}, sessionId: {}", 
                       conferenceNo, sessionStartedBy, sessionStartEpoch, sessionEndEpoch, sessionId);
            
            // Check if a record already exists for this session
            if (sessionId != null && !sessionId.isEmpty()) {
                // The session id makes repeated calls idempotent: a second call with session "s1"
                // finds the first row and returns before saving or stopping anything. A null or
                // empty session id skips this check, so each such call saves a new row, and the
                // stop request then returns early on the blank id.
                Optional<FloorControlHistory> existingRecord = floorControlHistoryRepository.findBySessionId(sessionId);
                if (existingRecord.isPresent()) {
                    logger.warn("Floor control history already exists for sessionId: {}, skipping creation", sessionId);
                    return;
                }
            }
            
            // findByExtensionNumber returns a list and only the first entry's designation is used,
            // so when several extensions share a number the repository's order decides. An empty
            // list falls back to the raw participant number.
            List<Extension> extension =  extensionRepository.findByExtensionNumber(sessionStartedBy);
            FloorControlHistory floorControlHistory = new FloorControlHistory();
            floorControlHistory.setRecordType("PTT-SESSION");
            floorControlHistory.setConferenceNo(conferenceNo);
            floorControlHistory.setParticipantNo(sessionStartedBy); // Using sessionStartedBy as participant identifier
            floorControlHistory.setStreamType("audio");
            if(!extension.isEmpty()) {
                floorControlHistory.setDesignation(extension.get(0).getDesignation()); // Set designation based on sessionStartedBy
            }
            else {
                floorControlHistory.setDesignation(sessionStartedBy); // Default to sessionStartedBy if no extension found
            }
            // The start and end epochs are stored exactly as passed, with no check that the end is
            // not before the start.
            floorControlHistory.setFloorTakenEpoch(sessionStartEpoch);
            floorControlHistory.setFloorReleaseEpoch(sessionEndEpoch);
            floorControlHistory.setSessionId(sessionId); // Set session ID for tracking
            // The row is saved before the stop is requested, and the returned future is not
            // awaited, so the history exists even if the recording server is unreachable or the
            // stop fails.
            floorControlHistoryRepository.save(floorControlHistory);

            // Stop audio recording for this session
            
            stopRecordingAudioAsync(conferenceNo, sessionId);
        } else {
            logger.warn("Cannot generate floor control history for conference: {} as controlWith is null or empty", 
                       conferenceNo);
        }   
    }
    
     
    /**
     * Generates a floor control history record when floor control is released
     * 
     * @param conference The conference for which floor control is being released
     * @param floorReleaseEpoch The epoch time when floor control was released
     */
    public void generateFloorControlHistory(Conference conference,  Long floorReleaseEpoch) {
        // Reads the floor holder, the taken epoch and the session id from the conference itself
        // and writes a PTT-USER row; only the release epoch comes from the caller. The duplicate
        // check and the designation rules are the same as in generatePTTCallHistory.
        if (conference.getControlWith() != null && !conference.getControlWith().isEmpty()) {
            logger.info("Generating floor control history for conference: {}, participant: {}, " +
                       "floor taken epoch: {}, floor release epoch: {}, sessionId: {}", 
                       conference.getConferenceNo(), conference.getControlWith(), 
                       conference.getFloorTakenEpoch(), floorReleaseEpoch, conference.getSessionId());
            // Both values are copied to locals for the duplicate check and for the stop request
            // issued after the save.
            String  sessionId= conference.getSessionId();
            String conferenceNo = conference.getConferenceNo();
            // Check if a record already exists for this session
            if (sessionId != null && !sessionId.isEmpty()) {
                Optional<FloorControlHistory> existingRecord = floorControlHistoryRepository.findBySessionId(sessionId);
                if (existingRecord.isPresent()) {
                    logger.warn("Floor control history already exists for sessionId: {}, skipping creation", sessionId);
                    return;
                }
            }
            
            List<Extension> extension =  extensionRepository.findByExtensionNumber(conference.getControlWith());
            FloorControlHistory floorControlHistory = new FloorControlHistory();
            floorControlHistory.setRecordType("PTT-USER");    
            floorControlHistory.setConferenceNo(conference.getConferenceNo());
            floorControlHistory.setParticipantNo(conference.getControlWith()); // Using controlWith as participant identifier
            floorControlHistory.setStreamType("audio");
            if(!extension.isEmpty()) {
                floorControlHistory.setDesignation(extension.get(0).getDesignation()); // Set designation based on controlWith
            }
            else {
                floorControlHistory.setDesignation(conference.getControlWith()); // Default to controlWith if no extension found
            }
            floorControlHistory.setFloorTakenEpoch(conference.getFloorTakenEpoch());
            floorControlHistory.setFloorReleaseEpoch(floorReleaseEpoch);
            // The session id written here is the key checked above, so a later call for the same
            // conference session finds this row and returns early.
            floorControlHistory.setSessionId(conference.getSessionId()); // Set session ID for tracking
            floorControlHistoryRepository.save(floorControlHistory);

            //Now Stop Recording
             stopRecordingAudioAsync(conferenceNo, sessionId);
          
        } else {
            logger.warn("Cannot generate floor control history for conference: {} as controlWith is null or empty", 
                       conference.getConferenceNo());
        }   
    }

    /**
     * Video counterpart: the holder is videoStreamBy, the duplicate key is videoStreamSessionId,
     * and the row is VIDEO-STREAM with stream type video. Audio and video rows share one
     * findBySessionId lookup, so a video session id equal to an existing audio session id makes
     * this method skip creation.
     */
    public void generateFloorControlHistoryVideo(Conference conference, Long floorReleaseEpoch) {
        if (conference.getVideoStreamBy() != null && !conference.getVideoStreamBy().isEmpty()) {
            logger.info("Generating Video stream history for conference: {}, participant: {}, " +
                       "floor taken epoch: {}, floor release epoch: {}, sessionId: {}", 
                       conference.getConferenceNo(), conference.getVideoStreamBy(), 
                       conference.getFloorTakenEpoch(), floorReleaseEpoch, conference.getVideoStreamSessionId());
            String  sessionId= conference.getVideoStreamSessionId();
            String conferenceNo = conference.getConferenceNo();
            // Check if a record already exists for this session
            if (sessionId != null && !sessionId.isEmpty()) {
                Optional<FloorControlHistory> existingRecord = floorControlHistoryRepository.findBySessionId(sessionId);
                if (existingRecord.isPresent()) {
                    logger.warn("Video Stream history already exists for sessionId: {}, skipping creation", sessionId);
                    return;
                }
            }
            
            List<Extension> extension =  extensionRepository.findByExtensionNumber(conference.getVideoStreamBy());
            FloorControlHistory floorControlHistory = new FloorControlHistory();
            floorControlHistory.setRecordType("VIDEO-STREAM");    
            floorControlHistory.setConferenceNo(conference.getConferenceNo());
            floorControlHistory.setParticipantNo(conference.getVideoStreamBy()); // Using videoStreamBy as participant identifier
            floorControlHistory.setStreamType("video"); // Set as video stream type
            if(!extension.isEmpty()) {
                floorControlHistory.setDesignation(extension.get(0).getDesignation()); // Set designation based on videoStreamBy
            }
            else {
                floorControlHistory.setDesignation(conference.getVideoStreamBy()); // Default to videoStreamBy if no extension found
            }
            // The start time comes from videoStreamEpoch rather than floorTakenEpoch, so video
            // stream timing is kept apart from the audio floor timing on the same conference.
            floorControlHistory.setFloorTakenEpoch(conference.getVideoStreamEpoch());
            floorControlHistory.setFloorReleaseEpoch(floorReleaseEpoch);
            floorControlHistory.setSessionId(sessionId); // Set session ID for tracking
            // After saving, the video stop is requested; stopRecording builds the same stop URL
            // for audio and video, and the stream type changes only the log text.
            floorControlHistoryRepository.save(floorControlHistory);

            // Now Stop Recording for video
            stopRecordingVideoAsync(conferenceNo, sessionId);
        } else {
            logger.warn("Cannot generate floor control history for conference: {} as controlWith is null or empty", 
                       conference.getConferenceNo());
        }
    }
    
    /**
     * Start audio recording for a conference via HTTP POST
     * 
     * @param conferenceNo The conference number
     * @param sessionId The session ID for the recording
     */
    private void startRecordingAudio(String conferenceNo, String sessionId) {
        // Each recording helper first requires a configured recording server base URL; with none
        // set it logs a warning and returns without any HTTP call.
        if (!StringUtils.hasText(Constants.RECORDING_SERVER_URL_STRING)) {
            logger.warn("Recording server URL is not configured");
            return;
        }
        
        // Trimming makes a whitespace-only session id count as missing, since the session id
        // becomes the streamId in the request URL.
        if (sessionId == null || sessionId.trim().isEmpty()) {
            logger.warn("Cannot start recording for conference: {} as sessionId is null or empty", conferenceNo);
            return;
        }
        
        try {
            // Prepare the request payload for starting audio recording
            RecordingRequest recordingRequest = new RecordingRequest();
            // The payload asks the recording server to open the multitrack player page with the
            // conference number as the page id and record it as 1280 by 720 mp4. The Chrome
            // switches let audio autoplay without a user gesture.
            recordingRequest.setUrl("http://localhost:5080/LiveApp/multitrack-play.html?id=" + conferenceNo + "&muted=false");
            recordingRequest.setWidth(1280);
            recordingRequest.setHeight(720);
            recordingRequest.setRecordType("mp4");
            recordingRequest.setExtraChromeSwitches("--autoplay-policy=no-user-gesture-required,--start-maximized");

          
             // The streamId is the session id, not the conference number: with session "s1" the
             // POST goes to the base URL followed by "/start?streamId=s1", while the conference
             // number appears only inside the payload's page URL.
             String url = Constants.RECORDING_SERVER_URL_STRING + "/start?streamId=" + sessionId;
          
            logger.info("Starting recording for conference: {}, sessionId: {}, url:{} Payload: {}", conferenceNo, sessionId, url, recordingRequest);
            
            // Prepare headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("Accept", "application/json");
            
            // The payload is sent as JSON, so the RestTemplate's message converters serialise
            // RecordingRequest's fields into the body.
            HttpEntity<RecordingRequest> requestEntity = new HttpEntity<>(recordingRequest, headers);
            
            // Make the HTTP POST call
            ResponseEntity<String> response = restTemplate.exchange(
                url, 
                HttpMethod.POST, 
                requestEntity, 
                String.class
            );
            
            // A plain new RestTemplate uses the default error handler, which throws for 4xx and
            // 5xx replies, so those land in the RestClientException catch. This else branch sees
            // only other non-2xx statuses such as 3xx.
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Recording started successfully for conference: {}, sessionId: {}, response: {}", 
                           conferenceNo, sessionId, response.getBody());
            } else {
                logger.error("Failed to start recording for conference: {}, sessionId: {}, status: {}, response: {}", 
                           conferenceNo, sessionId, response.getStatusCode(), response.getBody());
            }
            
        } catch (RestClientException e) {
            // Connection failures and error statuses end here, and the catch below covers anything
            // else. Neither rethrows, so the async wrapper's future completes normally either way.
            logger.error("Error occurred while starting recording for conference: {}, sessionId: {}, error: {}", 
                        conferenceNo, sessionId, e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Unexpected error occurred while starting recording for conference: {}, sessionId: {}, error: {}", 
                        conferenceNo, sessionId, e.getMessage(), e);
        }
    }
    
    /**
     * Start audio recording for a conference via HTTP POST
     * 
     * @param conference The conference
     * @param sessionId The session ID for the recording
     */
    private void startRecordingAudio(Conference conference, String sessionId) {
        // Differs from the String overload only in reading the conference number from the entity
        // for the page URL and the log messages.
        if (!StringUtils.hasText(Constants.RECORDING_SERVER_URL_STRING)) {
            logger.warn("Recording server URL is not configured");
            return;
        }
        
        if (sessionId == null || sessionId.trim().isEmpty()) {
            logger.warn("Cannot start recording for conference: {} as sessionId is null or empty", conference.getConferenceNo());
            return;
        }
        
        try {
            // Prepare the request payload for starting audio recording
            RecordingRequest recordingRequest = new RecordingRequest();
            recordingRequest.setUrl("http://localhost:5080/LiveApp/multitrack-play.html?id=" + conference.getConferenceNo() + "&muted=false");
            recordingRequest.setWidth(1280);
            recordingRequest.setHeight(720);
            recordingRequest.setRecordType("mp4");
            recordingRequest.setExtraChromeSwitches("--autoplay-policy=no-user-gesture-required,--start-maximized");
          
             String url = Constants.RECORDING_SERVER_URL_STRING + "/start?streamId=" + sessionId;
          
            logger.info("Starting recording for conference: {}, sessionId: {}, url:{} Payload: {}", conference.getConferenceNo(), sessionId, url, recordingRequest);
            
            // Prepare headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("Accept", "application/json");
            
            HttpEntity<RecordingRequest> requestEntity = new HttpEntity<>(recordingRequest, headers);
            
            // Make the HTTP POST call
            ResponseEntity<String> response = restTemplate.exchange(
                url, 
                HttpMethod.POST, 
                requestEntity, 
                String.class
            );
            
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Recording started successfully for conference: {}, sessionId: {}, response: {}", 
                           conference.getConferenceNo(), sessionId, response.getBody());
            } else {
                logger.error("Failed to start recording for conference: {}, sessionId: {}, status: {}, response: {}", 
                           conference.getConferenceNo(), sessionId, response.getStatusCode(), response.getBody());
            }
            
        } catch (RestClientException e) {
            logger.error("Error occurred while starting recording for conference: {}, sessionId: {}, error: {}", 
                        conference.getConferenceNo(), sessionId, e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Unexpected error occurred while starting recording for conference: {}, sessionId: {}, error: {}", 
                        conference.getConferenceNo(), sessionId, e.getMessage(), e);
        }
    }

     /**
     * Start video recording for a conference via HTTP POST
     * 
     * @param conference The conference
     * @param sessionId The session ID for the recording
     */
    private void startRecordingVideo(Conference conference, String sessionId) {
        // Video start uses the same size, format, switches and streamId rule as audio, but the
        // page id is the conference's video stream id instead of its conference number.
        if (!StringUtils.hasText(Constants.RECORDING_SERVER_URL_STRING)) {
            logger.warn("Recording server URL is not configured");
            return;
        }
        
        if (sessionId == null || sessionId.trim().isEmpty()) {
            logger.warn("Cannot start recording for conference: {} as sessionId is null or empty", conference.getConferenceNo());
            return;
        }
        
        try {
            // Prepare the request payload for starting video recording
            RecordingRequest recordingRequest = new RecordingRequest();
            recordingRequest.setUrl("http://localhost:5080/LiveApp/multitrack-play.html?id=" + conference.getVideoStreamId() + "&muted=false");
            recordingRequest.setWidth(1280);
            recordingRequest.setHeight(720);
            recordingRequest.setRecordType("mp4");
            recordingRequest.setExtraChromeSwitches("--autoplay-policy=no-user-gesture-required,--start-maximized");
          
             String url = Constants.RECORDING_SERVER_URL_STRING + "/start?streamId=" + sessionId;
             // For session "v1" the request goes to the base URL plus "/start?streamId=v1"; the
             // URL is logged on its own and again with the payload.
             logger.info("Video Recording URL: {}", url);
            logger.info("Starting recording for conference: {}, sessionId: {}, url: {},payload: {}", conference.getConferenceNo(), sessionId, url, recordingRequest);
            
            // Prepare headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("Accept", "application/json");
            
            HttpEntity<RecordingRequest> requestEntity = new HttpEntity<>(recordingRequest, headers);
            
            // Make the HTTP POST call
            ResponseEntity<String> response = restTemplate.exchange(
                url, 
                HttpMethod.POST, 
                requestEntity, 
                String.class
            );
            
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Recording started successfully for conference: {}, sessionId: {}, response: {}", 
                           conference.getConferenceNo(), sessionId, response.getBody());
            } else {
                logger.error("Failed to start recording for conference: {}, sessionId: {}, status: {}, response: {}", 
                           conference.getConferenceNo(), sessionId, response.getStatusCode(), response.getBody());
            }
            
        } catch (RestClientException e) {
            logger.error("Error occurred while starting recording for conference: {}, sessionId: {}, error: {}", 
                        conference.getConferenceNo(), sessionId, e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Unexpected error occurred while starting recording for conference: {}, sessionId: {}, error: {}", 
                        conference.getConferenceNo(), sessionId, e.getMessage(), e);
        }
    }
    
    /**
     * Stop recording for a conference via HTTP POST
     * 
     * @param conferenceNo The conference number
     * @param sessionId The session ID for the recording
     * @param streamType The nature of the stream.
     */
    private void stopRecording(String conferenceNo, String sessionId, String streamType) {
        // Stops a recording by session id alone; the conference number and stream type appear only
        // in log messages, so audio and video stops for the same session id send identical
        // requests.
        if (!StringUtils.hasText(Constants.RECORDING_SERVER_URL_STRING)) {
            logger.warn("Recording server URL is not configured");
            return;
        }
        
        if (sessionId == null || sessionId.trim().isEmpty()) {
            logger.warn("Cannot stop recording for conference: {} as sessionId is null or empty streamType: {}", 
                       conferenceNo, streamType);
            return;
        }
        
        try {
            // The stop request carries the session id as a path segment rather than a query
            // parameter: session "s1" gives the base URL plus "/stop/s1".
            String stopUrl = Constants.RECORDING_SERVER_URL_STRING  + "/stop/" + sessionId;
            
            logger.info("Stopping recording for conference: {}, sessionId: {}, url:{}, stream type:{}", 
                       conferenceNo, sessionId, stopUrl, streamType);
            
            // Prepare headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("Accept", "application/json");
            
            // The entity carries headers only, so the POST has no body even though the content
            // type is set to JSON.
            HttpEntity<String> requestEntity = new HttpEntity<>(headers);
            
            // Make the HTTP POST call to stop recording
            ResponseEntity<String> response = restTemplate.exchange(
                stopUrl, 
                HttpMethod.POST, 
                requestEntity, 
                String.class
            );
            
            // As in the start helpers, 4xx and 5xx replies throw from exchange and reach the
            // RestClientException catch rather than this else branch.
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Recording stopped successfully for conference: {}, sessionId: {}, response: {}, stream type: {}", 
                           conferenceNo, sessionId, response.getBody(), streamType);
            } else {
                logger.error("Failed to stop recording for conference: {}, sessionId: {}, status: {}, response: {}, stream type: {}", 
                           conferenceNo, sessionId, response.getStatusCode(), response.getBody(), streamType);
            }
            
        } catch (RestClientException e) {
            logger.error("Error occurred while stopping recording for conference: {}, sessionId: {}, error: {}",
                        conferenceNo, sessionId, e.getMessage(), e);
        } catch (Exception e) {
            logger.error("Unexpected error occurred while stopping recording for conference: {}, sessionId: {}, error: {}", 
                        conferenceNo, sessionId, e.getMessage(), e);
        }
    }
    
    /**
     * Returns every history row, audio and video alike, sorted by floorTakenEpoch ascending, with
     * no filtering or paging.
     */
    public List<FloorControlHistory> getFloorControlHistory() {
        return floorControlHistoryRepository.findAllByOrderByFloorTakenEpochAsc();
    }

    @Async
    public CompletableFuture<Void> startRecordingAudioAsync(String conferenceNo, String sessionId) {
        return CompletableFuture.runAsync(() -> {
            startRecordingAudio(conferenceNo, sessionId);
        });
    }

    /**
     * Overload taking the Conference entity; its page URL uses the conference number, so it
     * targets the same page as the String version for the same conference.
     */
    @Async
    public CompletableFuture<Void> startRecordingAudioAsync(Conference conference, String sessionId) {
        return CompletableFuture.runAsync(() -> {
            startRecordingAudio(conference, sessionId);
        });
    }

    /**
     * Video start wrapper; the recording page is built from the conference's video stream id,
     * while the streamId is still the session id passed in.
     */
    @Async
    public CompletableFuture<Void> startRecordingVideoAsync(Conference conference, String sessionId) {
        return CompletableFuture.runAsync(() -> {
            startRecordingVideo(conference, sessionId);
        });
    }

    /**
     * Used after saving PTT-SESSION and PTT-USER rows; failures inside the helper's try are caught
     * there, so the returned future still completes normally when the stop request fails.
     */
    @Async
    public CompletableFuture<Void> stopRecordingAudioAsync(String conferenceNo, String sessionId) {
        return CompletableFuture.runAsync(() -> {
            stopRecording(conferenceNo, sessionId, "audio");
        });
    }

    /**
     * Used after saving VIDEO-STREAM rows; it differs from the audio stop only in the stream type
     * passed through to the log messages.
     */
    @Async
    public CompletableFuture<Void> stopRecordingVideoAsync(String conferenceNo, String sessionId) {
        return CompletableFuture.runAsync(() -> {
            stopRecording(conferenceNo, sessionId, "video");
        });
    }
    
}
