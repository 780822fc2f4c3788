/*
 * Spring service that, when built, stores itself in the static Constants.messagingService field so
 * the instance can be reached from there. updateIMSI turns a subscribed message's data into JSON
 * and logs it.
 */
package com.welrozo.ppdrconference.messaging;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.model.SubscribedMessage;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class RedisMessagingService {
    private static final Logger logger = LogManager.getLogger(RedisMessagingService.class);

    public RedisMessagingService() {
        logger.debug("Started");
        // Reads of this shared static field only see this service after the constructor has run.
        Constants.messagingService = this;
    }

    /**
     * Only message.getData() is serialized, with a new ObjectMapper on each call, and the result
     * is logged. A serialization failure reaches the caller as JsonProcessingException.
     */
    public void updateIMSI(SubscribedMessage message) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String messageData = objectMapper.writeValueAsString(message.getData());
        logger.debug("Reverse data {}", messageData);
    }

}
