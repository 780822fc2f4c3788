package com.welrozo.ppdrconference.helper;

import com.welrozo.ppdrconference.service.FloorControlHistoryService;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.util.StringUtils;

/**
 * Manages media session lifecycle including start, stop, and cleanup operations.
 * Includes additional methods for time tracking and detailed logging.
 */
public class MediaSessionManager {
    private static final Logger logger = LogManager.getLogger(MediaSessionManager.class);

    private final FloorControlHistoryService floorControlHistoryService;
    private final String                     groupId;
    /**
     * sessionId marks an active session, and null or empty means none. All time fields are epoch
     * seconds, with 0 meaning not set.
     */
    private       String sessionId;
    private       String currentParticipantId;
    private       Long   sessionStartTime = 0L;
    private       Long   lastTransmissionStartTime = 0L;
    private       Long   lastTransmissionStopTime = 0L;
    private       boolean hasActiveTransmission;

    public MediaSessionManager(FloorControlHistoryService floorControlHistoryService, String groupId) {
        this.floorControlHistoryService = floorControlHistoryService;
        this.groupId = groupId;
    }

    /**
     * Starts a new media session if one doesn't exist.
     * If a session exists, adds the transmission to it.
     *
     * @param participantId The participant starting the transmission
     * @return The session ID
     */
    public String startTransmission(String participantId) {
        // Second resolution, so transmission and session durations are whole seconds.
        long currentTime = Instant.now().getEpochSecond();

        if (!StringUtils.hasText(sessionId)) {
            // No active session, create a new one
            sessionId = UUID.randomUUID().toString();
            // The participant is recorded only when the session is created. Later transmissions in
            // the same session keep this first participant, and it is the one passed to the call
            // history.
            currentParticipantId = participantId;
            sessionStartTime = currentTime;

            logger.info("New media session started - GroupId={} TransmissionId={} Participant={}",
                    groupId, sessionId, participantId);

            // Start audio recording
            floorControlHistoryService.startRecordingAudioAsync(groupId, sessionId);
        }

        // Track this specific transmission
        lastTransmissionStartTime = currentTime;
        // lastTransmissionStartTime is overwritten on every start, so only the latest transmission
        // is timed.
        hasActiveTransmission = true;

        logger.info("Media transmission started - GroupId={} TransmissionId={} Participant={} SessionDuration={}",
                groupId, sessionId, participantId, getSessionDuration());

        return sessionId;
    }

    /**
     * Stops the current transmission but keeps the session active.
     *
     * @param participantId The participant stopping the transmission
     */
    public void stopTransmission(String participantId) {
        if (!StringUtils.hasText(sessionId)) {
            logger.warn("Stop transmission called but no active session - GroupId={} Participant={}",
                    groupId, participantId);
            return;
        }

        // Record stop time for this specific transmission
        lastTransmissionStopTime = Instant.now().getEpochSecond();
        hasActiveTransmission = false;

        // Example: a start at 1000 and a stop at 1012 give PT12S. A second stop without a new
        // start measures from the same start time again.
        Duration transmissionDuration = Duration.ofSeconds(lastTransmissionStopTime - lastTransmissionStartTime);

        logger.info("Media transmission stopped - GroupId={} TransmissionId={} Participant={} TransmissionDuration={} SessionDuration={}",
                groupId, sessionId, participantId, transmissionDuration, getSessionDuration());
    }

    /**
     * Completes the current session and performs cleanup.
     */
    public void completeSession() {
        // Without a session no history is generated and no reset happens, so a second call does
        // nothing.
        if (!StringUtils.hasText(sessionId)) {
            return; // No active session
        }

        long currentTime = Instant.now().getEpochSecond();
        long totalDuration = getSessionDuration();

        logger.info("Media session completed - GroupId={} TransmissionId={} Participant={} TotalDuration={}",
                groupId, sessionId, currentParticipantId, totalDuration);

        // Complete the session
        floorControlHistoryService.generatePTTCallHistory(
                groupId, sessionId, currentParticipantId, sessionStartTime, currentTime);

        // Reset session state
        sessionId = "";
        // An empty sessionId counts as no session because hasText rejects both null and empty. The
        // next startTransmission then opens a new session and starts a new recording.
        currentParticipantId = "";
        sessionStartTime = 0L;
        lastTransmissionStartTime = 0L;
        lastTransmissionStopTime = 0L;
        hasActiveTransmission = false;
    }

    /**
     * @return true if there is an active media session
     */
    public boolean hasActiveSession() {
        return StringUtils.hasText(sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getCurrentParticipantId() {
        return currentParticipantId;
    }

    /**
     * @return true if there is an active transmission within the current session
     */
    public boolean hasActiveTransmission() {
        return hasActiveTransmission;
    }

    /**
     * @return duration of the current session in seconds
     */
    public long getSessionDuration() {
        // A start time of 0 means no session, so this returns 0 instead of seconds since the
        // epoch.
        if (sessionStartTime == 0) return 0;
        return Instant.now().getEpochSecond() - sessionStartTime;
    }

    /**
     * @return time since the last transmission stopped in seconds
     */
    public long getTimeSinceLastStop() {
        // Returns 0 until a transmission has stopped in the current session.
        if (lastTransmissionStopTime == 0) return 0;
        return Instant.now().getEpochSecond() - lastTransmissionStopTime;
    }

    /**
     * @return the timestamp when the session was started
     */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    /**
     * @return the timestamp when the last transmission was started
     */
    public long getLastTransmissionStartTime() {
        return lastTransmissionStartTime;
    }

    /**
     * @return the timestamp when the last transmission was stopped
     */
    public long getLastTransmissionStopTime() {
        return lastTransmissionStopTime;
    }
}
