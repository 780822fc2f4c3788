package com.welrozo.ppdrconference.condition;

import com.welrozo.ppdrconference.helper.Constants;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * EnableConferenceServer class
 * This condition enables the Conference Server when the pjsua2 native library is installed
 */
public class EnableConferenceServer  implements Condition {

    private static final Logger logger = LogManager.getLogger(EnableConferenceServer.class);
    /**
     * Matches method is to check wheather the Conference server is enabled or not
     */
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {

        // The server is enabled only when the pjsua2 native library exists at this fixed path;
        // nothing else is checked.
        String fileName = "/usr/lib/jni/libpjsua2.so";
        Boolean isFileExists = new File(fileName).exists();
        if (isFileExists) {
            logger.info("EventId={} Conference Server is Enabled", Constants.EVENT.APP_SERVER_CONFIG);
        } else {
            logger.info("EventId={} Conference Server is Disabled", Constants.EVENT.APP_SERVER_CONFIG);
        }
        // Spring evaluates this once while it registers beans, so installing the library later
        // needs a restart to take effect.
        return isFileExists;
    }
}
