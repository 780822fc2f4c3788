/*
 * Exposes three POST endpoints under the broadcast path. They accept a voice broadcast, a text
 * broadcast, or a group video stream status update, and each hands its request body to
 * RTCPServerService. Every handler answers 200 with status 0 and a fixed success text once the
 * service call returns. Any exception thrown while logging or calling the service is caught in the
 * same method. It becomes a 400 response carrying status -1001 and the exception message, so
 * callers see a uniform RequestResponse shape for both outcomes.
 */
package com.welrozo.ppdrconference.controller;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.model.TextMessageModel;
import com.welrozo.ppdrconference.model.VideoStreamStatus;
import com.welrozo.ppdrconference.model.VoiceMessageModel;
import com.welrozo.ppdrconference.service.RTCPServerService;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/api/v2/broadcast/")
@RestController
public class VoiceMessageController {

    private static final Logger logger = LogManager.getLogger(VoiceMessageController.class);

    @Autowired
    RTCPServerService rtcpServerService;

    @PostMapping("send")
    public ResponseEntity<RequestResponse> saveVoiceMessage(@RequestBody VoiceMessageModel voiceMessageModel) {
        try {
            logger.info("EventId={} Received broadcast Message: {} ", Constants.EVENT.API_BROADCAST_VOICE_MESSAGE, voiceMessageModel);

            RequestResponse returnValue = new RequestResponse();

            String correlationId = UUID.randomUUID().toString();

            rtcpServerService.broadcastNotification(correlationId, voiceMessageModel.getBroadcastDialNumber(), voiceMessageModel.getRecipients(),
                    voiceMessageModel.getBroadcastUUID(), voiceMessageModel.getBroadcastSourceNumber(),
                    voiceMessageModel.getBroadcastType(), voiceMessageModel.getMessageFile());


            // Success here means the service call returned without throwing, not that delivery to
            // the recipients finished.
            returnValue.setStatus(0);
            returnValue.setMessage("broadcast message received successfully!");

            return ResponseEntity.ok(returnValue);
        } catch (Exception e) {
            // The four trailing nulls leave the remaining response fields empty on failure, and
            // only the code and message are filled in.
            RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
            logger.error("Error while saving voice message: {}", e.getMessage(), e);
            return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
        }
    }

    @PostMapping("sendTextMessage")
    public ResponseEntity<RequestResponse> sendTextMessage(@RequestBody TextMessageModel textMessage) {
        try {
            logger.info("EventId={} Received broadcast Message: {} ", Constants.EVENT.API_BROADCAST_TEXT_MESSAGE, textMessage);

            RequestResponse returnValue = new RequestResponse();


            rtcpServerService.broadcastTextMessage(textMessage.getRecipients(), textMessage.getMessageSentBy(),
                    textMessage.getMessageType(), textMessage.getMessage());


            returnValue.setStatus(0);
            returnValue.setMessage("broadcast message received successfully!");

            return ResponseEntity.ok(returnValue);
        } catch (Exception e) {
            // This uses the same -1001 code as the other endpoints, so the code alone does not
            // tell which endpoint failed. The message text and log line are the distinguishing
            // detail.
            RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
            logger.error("Error while saving voice message: {}", e.getMessage(), e);
            return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
        }
    }

    @PostMapping("updateGroupStreamStatus")
    public ResponseEntity<RequestResponse> updateGroupStreamStatus(@RequestBody VideoStreamStatus videoStreamStatus) {
        try {
            logger.info("EventId={} Received updateGroupStreamStatus: {} ", Constants.EVENT.API_UPDATE_GROUP_STREAM_STATUS, videoStreamStatus);

            RequestResponse returnValue = new RequestResponse();


            // The whole status object is passed through as received, so any field checks happen
            // inside the service.
            rtcpServerService.updateGroupStreamStatus(videoStreamStatus);


            returnValue.setStatus(0);
            returnValue.setMessage("Group stream status updated successfully!");

            return ResponseEntity.ok(returnValue);
        } catch (Exception e) {
            RequestResponse returnValue = new RequestResponse(-1001, e.getMessage(), null, null, null, null);
            logger.error("Error while updating group stream status: {}", e.getMessage(), e);
            return new ResponseEntity<>(returnValue, HttpStatus.BAD_REQUEST);
        }
    }

}
