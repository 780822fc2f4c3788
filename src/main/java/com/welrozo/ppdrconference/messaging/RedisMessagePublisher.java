/*
 * Publishes string messages on the Redis pub/sub channel named by redis.pubsub.channel, and exists
 * only when EnableRedisPubSub matches.
 */
package com.welrozo.ppdrconference.messaging;

import com.welrozo.ppdrconference.condition.EnableRedisPubSub;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.interfaces.RedisMessagePublisherInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
@Conditional(EnableRedisPubSub.class)
public class RedisMessagePublisher implements RedisMessagePublisherInterface {
    private static final Logger logger = LogManager.getLogger(RedisMessagePublisher.class);

    private final StringRedisTemplate redisTemplate;
    private final String channel;

    public RedisMessagePublisher(StringRedisTemplate redisTemplate, @Value("${redis.pubsub.channel}") String channel) {
        this.redisTemplate = redisTemplate;
        this.channel = channel;
        // Storing this instance in the static Constants.redisMessagePublisher lets code outside
        // Spring injection publish, but only once this bean has been constructed.
        Constants.redisMessagePublisher = this;
    }

    @Override
    public void publish(final String message) {
        logger.debug("Publishing on {} : {}", channel, message);
        // Redis delivers the message only to subscribers listening at that moment, so nothing is
        // kept for listeners that join later.
        redisTemplate.convertAndSend(channel, message);
    }
}
