/*
 * Checks STOMP CONNECT frames arriving on the client inbound channel and refuses the connection
 * unless the first Authorization native header passes JwtUtil authentication; all other frames
 * pass through untouched.
 */
package com.welrozo.ppdrconference.config;

import com.welrozo.ppdrconference.helper.JwtUtil;
import com.welrozo.ppdrconference.model.RequestResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.simp.stomp.StompCommand;
import org.springframework.messaging.simp.stomp.StompHeaderAccessor;
import org.springframework.messaging.support.ChannelInterceptor;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class StompConnectChannelInterceptor implements ChannelInterceptor {
    @Autowired
    private JwtUtil jwtUtil;

    @Override
    public Message<?> preSend(Message<?> message, MessageChannel channel) {
        StompHeaderAccessor accessor = StompHeaderAccessor.wrap(message);
        if (StompCommand.CONNECT.equals(accessor.getCommand())) {
            List<String> authorizationHeaderValues = accessor.getNativeHeader("Authorization");
            if(authorizationHeaderValues == null || authorizationHeaderValues.isEmpty()) {
                throw new AccessDeniedException("Access Denied: No Authorization details provided");
            }
            String authorizationHeader = authorizationHeaderValues.get(0);
            // Throwing from preSend stops the frame from being passed on, so the CONNECT is
            // rejected.
            if (!StringUtils.hasLength(authorizationHeader) || !isValid(authorizationHeader)) {
                throw new AccessDeniedException("Access Denied: Invalid Credentials");
            }
        }
        return message;
    }

    /**
     * Requires exactly two space-separated parts, a scheme and a credential, and passes both to
     * JwtUtil.authenticate with an empty third argument. A status of 0 counts as accepted, and any
     * other number of parts is rejected without a call.
     */
    private boolean isValid(String headerValue) {
        String []authHeaderValues = headerValue.split(" ");
        if (authHeaderValues.length == 2) {
            RequestResponse jwtResponse = jwtUtil.authenticate(authHeaderValues[0], authHeaderValues[1], "");
            return jwtResponse.getStatus() == 0;
        }
        return false;
    }
}
