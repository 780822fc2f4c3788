/*
 * Spring condition that admits annotated beans only when the simulation flag in the shared
 * constants is set; it reads nothing from the context or the metadata.
 */
package com.welrozo.ppdrconference.condition;

import com.welrozo.ppdrconference.helper.Constants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Enable Simulation to check wheather the Simulation is enabled or not
 */
public class EnableSimulation implements Condition {
    private static final Logger logger = LogManager.getLogger(EnableSimulation.class);
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {

        // This is the same check as the return below: the log says Enabled only when the flag is
        // Boolean.TRUE, and Disabled otherwise.
        logger.info("EventId={} Simulation {} ", Constants.EVENT.APP_SERVER_CONFIG, Boolean.TRUE.equals(Constants.ENABLE_SIMULATION) ? "Enabled" : "Disabled");
        return Constants.ENABLE_SIMULATION;
    }
}
