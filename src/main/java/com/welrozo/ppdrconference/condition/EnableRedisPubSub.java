/*
 * Spring condition that lets annotated beans or configurations load only when the Redis
 * publish/subscribe flag in the shared constants is set, and logs the outcome each time it is
 * evaluated.
 */
package com.welrozo.ppdrconference.condition;

import com.welrozo.ppdrconference.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class EnableRedisPubSub implements Condition {

    private static final Logger logger = LogManager.getLogger(EnableRedisPubSub.class);
    /**
     * Matches to check wheather the Redis Pub/Sub is enabled or not
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {

        // The log says Enabled only for Boolean.TRUE, and the returned value is that same flag, so
        // the log and the result agree.
        logger.info("EventId={} Redis PUB/SUB in Application {} ", Constants.EVENT.APP_SERVER_CONFIG, Boolean.TRUE.equals(Constants.ENABLE_REDIS_PUB_SUB) ? "Enabled" : "Disabled");
        return Constants.ENABLE_REDIS_PUB_SUB;
    }
}
