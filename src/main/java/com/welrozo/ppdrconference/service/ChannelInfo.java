/*
 * Holds the state of one conference channel slot: the SIP call on it, its party and group details,
 * timestamps, its audio media and whether it is sending audio to the other channels. A slot is
 * filled by startCall, marked live by answerCall, given media by updateAudioMedia, and wiped by
 * disconnect so the next call can reuse it. Every method that updates several fields together
 * holds one private lock. Media routing and hang-up are handed to the conference service task
 * queue, so that work runs later on another thread. By then the lock has been released.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.sip.SIPCall;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pjsip.pjsua2.AudioMedia;

@Getter
@Setter
public class ChannelInfo {
    private static final Logger logger = LogManager.getLogger(ChannelInfo.class);

    /**
     * Guards the grouped updates and the check-and-set of isTransmitting. The Lombok getters and
     * setters do not take it, so a reader sees each volatile field on its own, not a consistent
     * snapshot of the slot.
     */
    private final Object lock = new Object();

    private volatile String callGroup = "";
    private volatile String callId = "";
    private volatile String callType = "";
    private volatile String callDirection = "";
    private volatile String remotePartyNumber = "";
    private volatile String remotePartyName = "";
    private volatile Integer callState = 0;
    /**
     * answerEpoch is stored in seconds but callEpoch in milliseconds, so convert before comparing
     * them.
     */
    private volatile Long answerEpoch = 0L;
    private volatile Long callEpoch = 0L;
    private volatile Boolean hasVideo = false;

    private volatile Boolean isConnected = false;

    private volatile Boolean isAnswered = false;

    private volatile Boolean isDispatcher = false;

    private volatile String extensionSubType = "";
    /**
     * Set by startMediaTransmission and cleared by stopMediaTransmission, so a repeated start or
     * stop request is logged and ignored.
     */
    private volatile Boolean isTransmitting = false;
    /**
     * Exposed only through getAudioMedia, which hides it until the call is answered.
     */
    private AtomicReference<AudioMedia> mediaStream = new AtomicReference<>(null);
    private AtomicReference<SIPCall> activeCall = new AtomicReference<>(null);

    /**
     * Resets the per-call fields to their defaults so startCall can reuse the slot. It only drops
     * the references to the SIP call and media and calls nothing on them.
     */
    public void disconnect() {
        synchronized (lock) {
            callGroup = "";
            callId = "";
            callType = "";
            callDirection = "";
            remotePartyNumber = "";
            remotePartyName = "";
            callState = 0;
            answerEpoch = 0L;
            callEpoch = 0L;
            hasVideo = false;
            isConnected = false;
            isAnswered = false;
            mediaStream.set(null);
            activeCall.set(null);
            isDispatcher = false;
            isTransmitting = false;
        }
    }

    /**
     * Does nothing but log when no SIP call is attached.
     */
    public void endCall() {
        synchronized (lock) {
            logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                    Constants.EVENT.CALL_ENDED, callGroup, remotePartyNumber,
                    callId, callState);
            if (getSIPCall() != null) {
                // Clearing isAnswered here makes getAudioMedia return null from now on. Any later
                // startTransmit or stopTransmit involving this channel then logs
                // MEDIA_NOT_AVAILABLE instead of touching the media.
                mediaStream.set(null);
                isAnswered = false;
                isConnected = false;
                isDispatcher = false;
                // The hang-up runs later on the task queue, outside this lock. The lambda reads
                // activeCall again when it runs, not at the time it was queued.
                Constants.conferenceService
                        .get()
                        .enqueueTask("SIP Call ID " + callId, () -> {
                            try {
                                getSIPCall().endCall();
                            } catch (Exception e) {
                                logger.error("Error in ending call for id {} remoteParty {} call group {}",
                                        callId, remotePartyNumber, callGroup, e);
                            }
                        });
            }
        }
    }

    /**
     * Fills the slot's call details and attaches the SIP call. isAnswered, isConnected and the
     * media are left for answerCall and updateAudioMedia to set.
     */
    public void startCall(
            SIPCall sipCall,
            String callGroup,
            String callId,
            String callType,
            String callDirection,
            String remotePartyNumber,
            String remotePartyName,
            Boolean hasVideo,
            Integer callState,
            Boolean isDispatcher
    ) {
        synchronized (lock) {
            logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                    Constants.EVENT.CALL_STARTED, callGroup, remotePartyNumber, callId, callState);
            this.callGroup = callGroup;
            this.callId = callId;
            this.callType = callType;
            this.callDirection = callDirection;
            this.remotePartyNumber = remotePartyNumber;
            this.remotePartyName = remotePartyName;
            this.hasVideo = hasVideo;
            this.callState = callState;
            this.callEpoch = System.currentTimeMillis();
            this.isDispatcher = isDispatcher;
            activeCall.set(sipCall);
        }
    }

    /**
     * Marks the call answered and connected. From this point getAudioMedia hands out whatever
     * mediaStream holds.
     */
    public void answerCall() {
        synchronized (lock) {
            logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                    Constants.EVENT.CALL_ANSWERED, callGroup, remotePartyNumber, callId, callState);
            answerEpoch = System.currentTimeMillis() / 1000;
            isAnswered = true;
            isConnected = true;
        }
    }

    public void updateAudioMedia(AudioMedia audioMedia) {
        synchronized (lock) {
            logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                    Constants.EVENT.CALL_MEDIA_UPDATE, callGroup, remotePartyNumber,
                    callId, callState);
            mediaStream.set(audioMedia);
        }
    }

    /**
     * Returns null until answerCall has run, even if media has already been set. For example,
     * media delivered before the answer stays unusable for routing until isAnswered becomes true.
     */
    public AudioMedia getAudioMedia() {
        AudioMedia audioMedia;
        if (Boolean.TRUE.equals(isAnswered)) {
            audioMedia = mediaStream.get();
        } else {
            audioMedia = null;
        }
        return audioMedia;
    }

    public SIPCall getSIPCall() {
        return activeCall.get();
    }

    /**
     * Starts routing this channel's audio to every other channel in the given collection. The
     * routing itself runs asynchronously on the conference task queue.
     */
    public void startMediaTransmission(
            String correlationId,
            Collection<ChannelInfo> channelInfoList) {

        // Logged before the lock is taken, so a long gap between this entry and the lock-acquired
        // entry shows contention on the lock.
        logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                Constants.EVENT.CALL_WAITING_FOR_LOCK_ON_MEDIA_TRANSMISSION_START, callGroup, remotePartyNumber,
                callId, callState);
        synchronized (lock) {
            logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                    Constants.EVENT.CALL_LOCK_ACQUIRED_ON_MEDIA_TRANSMISSION_START, callGroup, remotePartyNumber,
                    callId, callState);
            // The check and the set happen under the same lock, so only one of two concurrent
            // start requests queues a routing task.
            if (Boolean.TRUE.equals(isTransmitting)) {
                logger.warn("EventId={} GroupId={} ParticipantId={} Cause={}",
                        Constants.EVENT.CALL_START_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        "Already transmitting, ignoring request.");
                return;
            }

            isTransmitting = true;
            // The flag is true before the task runs. Errors inside the task are only logged, so
            // the flag stays true even if no route was made.
            Constants.conferenceService.get().enqueueTask(
                    correlationId,
                    () -> {
                        try {
                            for (ChannelInfo channelInfo : channelInfoList) {
                                // Inside the lambda, this is still this ChannelInfo. Skipping it
                                // keeps the channel's own audio from being routed back to itself.
                                if (channelInfo != this) {
                                    startTransmit(channelInfo);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Error in startMediaTransmission", e);
                        }
                    });
        }
    }

    public void stopMediaTransmission(
            String correlationId,
            Collection<ChannelInfo> channelInfoList) {
        logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                Constants.EVENT.CALL_WAITING_FOR_LOCK_ON_MEDIA_TRANSMISSION_STOP, callGroup, remotePartyNumber,
                callId, callState);
        synchronized (lock) {
            logger.info("EventId={} GroupId={} ParticipantId={} CallId={} CallState={}",
                    Constants.EVENT.CALL_LOCK_ACQUIRED_ON_MEDIA_TRANSMISSION_STOP, callGroup, remotePartyNumber,
                    callId, callState);
            // A dispatcher's transmission is never stopped. This check comes before the
            // isTransmitting check, so a dispatcher that is not transmitting also gets this
            // warning.
            if (Boolean.TRUE.equals(isDispatcher)) {
                logger.warn("EventId={} GroupId={} ParticipantId={} Cause={}",
                        Constants.EVENT.CALL_STOP_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        "Participant is a dispatcher, not stopping media transmission.");
                return;
            }

            if (Boolean.FALSE.equals(isTransmitting)) {
                logger.warn("EventId={} GroupId={} ParticipantId={} Cause={}",
                        Constants.EVENT.CALL_STOP_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        "Not transmitting, ignoring request.");
                return;
            }
            isTransmitting = false;
            Constants.conferenceService.get().enqueueTask(
                    correlationId,
                    () -> {
                        try {
                            for (ChannelInfo channelInfo : channelInfoList) {
                                if (channelInfo != this) {
                                    stopTransmit(channelInfo);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Error in stopMediaTransmission", e);
                        }
                    });
        }
    }

    /**
     * Connects this channel's audio to the given channel, so the given channel's party hears this
     * one. For example, A.startTransmit(B) lets B hear A. Both channels must be answered and have
     * media, otherwise it only logs a warning.
     */
    public void startTransmit(ChannelInfo channelInfo) {
        try {
            if (this.getAudioMedia() != null && channelInfo.getAudioMedia() != null) {
                this.getAudioMedia().startTransmit(channelInfo.getAudioMedia());
                logger.info("EventId={} GroupId={} ParticipantId={} CallId={} GroupMember={}",
                        Constants.EVENT.CALL_START_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        callId,
                        channelInfo.getRemotePartyNumber());
            } else {
                logger.warn("EventId={} GroupId={} ParticipantId={} CallId={} GroupMember={} Cause={}",
                        Constants.EVENT.CALL_START_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        callId,
                        channelInfo.getRemotePartyNumber(),
                        Constants.CAUSE.MEDIA_NOT_AVAILABLE);
            }

        } catch (Exception e) {
            logger.error("EventId={} GroupId={} ParticipantId={} CallId={} GroupMember={} Cause={}",
                    Constants.EVENT.CALL_START_TRANSMIT_MEDIA,
                    callGroup,
                    remotePartyNumber,
                    callId,
                    channelInfo.getRemotePartyNumber(),
                    Constants.CAUSE.MEDIA_NOT_AVAILABLE, e);

        }
    }

    /**
     * Undoes startTransmit for the same pair and direction. The same both-answered-with-media
     * condition applies, and exceptions are logged rather than thrown.
     */
    public void stopTransmit(ChannelInfo channelInfo) {
        try {
            if (this.getAudioMedia() != null && channelInfo.getAudioMedia() != null) {
                this.getAudioMedia().stopTransmit(channelInfo.getAudioMedia());
                logger.info("EventId={} GroupId={} ParticipantId={} CallId={} GroupMember={}",
                        Constants.EVENT.CALL_STOP_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        callId,
                        channelInfo.getRemotePartyNumber());
            } else {
                logger.warn("EventId={} GroupId={} ParticipantId={} CallId={} GroupMember={} Cause={}",
                        Constants.EVENT.CALL_STOP_TRANSMIT_MEDIA,
                        callGroup,
                        remotePartyNumber,
                        callId,
                        channelInfo.getRemotePartyNumber(),
                        Constants.CAUSE.MEDIA_NOT_AVAILABLE);
            }
        } catch (Exception e) {
            logger.error("EventId={} GroupId={} ParticipantId={} CallId={} GroupMember={} Cause={}",
                    Constants.EVENT.CALL_STOP_TRANSMIT_MEDIA,
                    callGroup,
                    remotePartyNumber,
                    callId,
                    channelInfo.getRemotePartyNumber(),
                    Constants.CAUSE.MEDIA_NOT_AVAILABLE, e);
        }
    }
}
