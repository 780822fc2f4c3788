/*
 * Holds the state shared by push-to-talk group variants: the participant map, floor holder,
 * session id, timer flags and a per-group scheduler, all set up by the constructor. Subclasses
 * implement the abstract event methods and change this state under updateControlLock. Two
 * instance-synchronized methods delegate floor assignment and video stream control to the call
 * status service when it is set. The video method also records locally who is streaming.
 */
package com.welrozo.ppdrconference.ptt;

import com.welrozo.ppdrconference.entity.Conference;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.AssignFloorStatus;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.service.ChannelInfo;
import com.welrozo.ppdrconference.service.FloorControlHistoryService;
import com.welrozo.ppdrconference.service.SIPServer;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class PTTGroup {

    private static final Logger logger = LogManager.getLogger(PTTGroup.class);
    /**
     * Guards participant and floor changes made by subclass methods and their monitor, which take
     * it with synchronized blocks.
     */
    protected final Object updateControlLock = new Object();
    public final Object floorAssignLock = new Object();
    protected String groupId = "";
    protected long timeoutPeriod = 0;
    /**
     * One single-thread scheduler per group, so one group's monitor ticks run one at a time on one
     * thread.
     */
    protected ScheduledExecutorService scheduler = null;
    /**
     * Set by events and cleared by a monitor tick, so a timeout needs a whole tick period with no
     * event.
     */
    protected AtomicBoolean eventReceived = new AtomicBoolean(false);
    /**
     * While true, the monitor reports floor state rather than applying the inactivity timeout.
     */
    protected AtomicBoolean pauseTimer = new AtomicBoolean(false);
    protected volatile long lastEventTimestamp = 0;
    /**
     * Keyed by participant id; a concurrent map lets the monitor take snapshots of values without
     * the lock.
     */
    protected ConcurrentHashMap<String, ChannelInfo> participants = new ConcurrentHashMap<>();
    /**
     * An empty string means no one holds the floor; subclass checks use isEmpty or hasText, not
     * null.
     */
    protected volatile String activeParticipantId = "";
    protected volatile String activeSessionId = "";
    /**
     * Zero means no call duration is being timed.
     */
    protected volatile long callStartedOn = 0;
    /**
     * Time of the holder's latest floor refresh; zero when no one holds the floor.
     */
    protected volatile long haveFloorUpdate = 0;
    protected String instanceId = UUID.randomUUID().toString();
    protected volatile boolean isDispatcherInCall = false;
    protected volatile Integer errorCount = 0;
    protected volatile String dispatcherParticipantId = "";
    protected long dispatcherCallJoinEpoch = 0L;
    protected volatile int registrationCheck = 0;

    protected String videoStreamWith = "";
    protected AtomicBoolean videoStreamActive = new AtomicBoolean(false);

    protected SIPServer sipServer;
    //not in use as of now
    protected FloorControlHistoryService floorControlHistoryService;

    abstract public void checkFloor(String participantId);

    abstract public void onEventTriggered(Boolean timerPaused);

    abstract public void addParticipant(String correlationId, String participantId, ChannelInfo channelInfo);

    abstract public void participantShifted(String participantId);

    abstract public void removeParticipant(String participantId);

    abstract public void checkSessions(String correlationId, String participantId);

    abstract public void checkSessionsDispatcher(String correlationId, String participantId);

    abstract public void startMediaTransmission(String correlationId, String participantId);

    abstract public void stopMediaTransmission(String correlationId, String participantId);

    abstract public void updateMediaTransmission(String correlationId);

    protected PTTGroup(FloorControlHistoryService floorControlHistoryService, SIPServer sipServer, String groupId, long timeoutPeriod, Boolean timerPaused) {
        this.groupId = groupId;
        this.timeoutPeriod = timeoutPeriod;
        // Unboxing timerPaused means a null argument throws NullPointerException here.
        this.pauseTimer.set(timerPaused);

        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        this.sipServer = sipServer;
        this.floorControlHistoryService = floorControlHistoryService;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Restores dispatcher state from a stored conference, mapping null fields to false, an empty
     * string and 0.
     */
    public void recover(Conference conference) {
        this.isDispatcherInCall = conference.getIsDispatcherInCall() == null ? false : conference.getIsDispatcherInCall();
        this.dispatcherParticipantId = conference.getDispatcherParticipantId() == null ? "" : conference.getDispatcherParticipantId();
        this.dispatcherCallJoinEpoch = conference.getDispatcherJoinEpoch() == null ? 0L : conference.getDispatcherJoinEpoch();
    }

    /**
     * Synchronized on the group instance, not on updateControlLock. If no call status service is
     * set, it returns a denied status with empty strings.
     */
    public synchronized AssignFloorStatus assignFloor(String correlationId, String userId,
                                                      String conferenceId, String accessType) {
        AssignFloorStatus returnValue = new AssignFloorStatus(false, "", "");

        if (Constants.callStatusService.get() != null) {
            returnValue = Constants.callStatusService.get().assignFloor(correlationId,
                    userId, conferenceId, accessType
            );
        }

        return returnValue;
    }

    /**
     * Synchronized on the group instance; with no call status service, a default RequestResponse
     * is returned and nothing changes.
     */
    public synchronized RequestResponse updateVideoStreamStatus(String correlationId, String userId,
                                                                String conferenceId, Boolean controlStatus) {
        RequestResponse returnValue = new RequestResponse();

        if (Constants.callStatusService.get() != null) {
            returnValue = Constants.callStatusService.get().updateVideoStreamControlStatus(correlationId,
                    userId, conferenceId, controlStatus
            );

            // Only a status of 0 updates the local video state. A true controlStatus records the
            // user as streaming, and false clears both fields.
            if (returnValue.getStatus() == 0) {
                logger.info("EventId={} GroupId={} ParticipantId={} VideoStreamStatus={}", Constants.EVENT.UPDATE_VIDEO_STREAM_STATUS_REQUEST_RECEIVED,
                        conferenceId, userId, controlStatus);
                if (controlStatus) {
                    this.videoStreamWith = userId;
                    this.videoStreamActive.set(true);
                } else {
                    this.videoStreamWith = "";
                    this.videoStreamActive.set(false);
                }
            }
        }

        return returnValue;
    }
}
