/*
 * Receives PTT messages sent over the messaging endpoint and hands each one to
 * RTCPServerService.processPTTData on a separate worker pool. Because of this, the handler returns
 * without waiting for processing. Each message gets its own correlation id before it is queued.
 */
package com.welrozo.ppdrconference.controller;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.PTTData;
import com.welrozo.ppdrconference.service.RTCPServerService;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.stereotype.Controller;

@Controller
public class WebsocketIncomingMessageController {

    private static final Logger logger = LogManager.getLogger(WebsocketIncomingMessageController.class);
    /**
     * The pool has four threads, so at most four PTT messages are processed at once. Further
     * submissions wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(4);

    @Autowired
    RTCPServerService rtcpServerService;

    @MessageMapping("/ptt-message")
    public void receiveCoordinates(PTTData data) {

        // The id is created on the receiving thread and captured by the lambda, so it is fixed
        // before the task is queued.
        String correlationId = UUID.randomUUID().toString();

        // The returned Future is not kept, so neither the sender nor this method sees when or how
        // processing ends.
        executor.submit(() -> {
            logger.info("PTT Request received: {} from user: {}", data, data.getUserName());
            rtcpServerService.processPTTData(data, null, Constants.CONNECTION_INTERFACE.HTTP, correlationId, "WS"); // source id
            // 2:WEBSOCKET
        });

    }

}
