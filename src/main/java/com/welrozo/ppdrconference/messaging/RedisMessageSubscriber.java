/*
 * Receives Redis pub/sub messages through the Spring Data Redis MessageListener callback and only
 * logs each one at debug level; nothing is stored or forwarded.
 */
package com.welrozo.ppdrconference.messaging;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.stereotype.Service;

@Service
public class RedisMessageSubscriber implements MessageListener {
    private static final Logger logger = LogManager.getLogger(RedisMessageSubscriber.class);


    /**
     * The pattern argument is unused, and the logged text is whatever the message's toString
     * returns.
     */
    public void onMessage(final Message message, final byte[] pattern) {
        String messageBody = message.toString();
        logger.debug("Message received : {}", messageBody);
    }
}
