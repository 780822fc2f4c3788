/*
 * Registers RedisMessageSubscriber as a listener on the Redis pub/sub channel named by the
 * redis.pubsub.channel property, so messages published there reach it. The class and its bean
 * exist only when the EnableRedisPubSub condition matches.
 */
package com.welrozo.ppdrconference.config;

import com.welrozo.ppdrconference.condition.EnableRedisPubSub;
import com.welrozo.ppdrconference.messaging.RedisMessageSubscriber;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;

/**
 * RedisPubSubConfiguration: subscribes RedisMessageSubscriber to the channel RedisMessagePublisher publishes on
 */
@Configuration
@Conditional(EnableRedisPubSub.class)
public class RedisPubSubConfiguration {

    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory,
            RedisMessageSubscriber subscriber, @Value("${redis.pubsub.channel}") String channel) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        // The channel name comes from the same property the publisher reads, so instances that
        // share the setting hear each other's messages.
        container.addMessageListener(subscriber, new ChannelTopic(channel));
        return container;
    }
}
