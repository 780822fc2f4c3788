package com.welrozo.ppdrconference.helper;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class to process HTTP
 */
public class HTTPHelper {

    private static final Logger logger = LogManager.getLogger(HTTPHelper.class);

    private HTTPHelper() {

    }

    /**
     * Function to return request IP Address, taken from the first entry of the X-ORIG-IP header
     */
    public static String getRequestIp(HttpServletRequest request) {
        // Only the X-ORIG-IP header is read, despite the variable name.
        String xForwardedFor = request.getHeader("X-ORIG-IP");
        if (xForwardedFor != null) {
            logger.debug("Request IP Address is:{},{}", xForwardedFor, xForwardedFor.split(",")[0]);
            // Keeps the first comma-separated entry without trimming: "a,b" gives "a".
            return xForwardedFor.split(",")[0];
        }
        // Returns this literal text rather than null when the header is absent.
        return "Invalid IP";
    }
}
