/*
 * Authenticates a caller by scheme. A Bearer credential is checked as a signed JWT and yields its
 * subject, while an ApiKey credential is looked up together with the caller's IP address through
 * UserService. getClaims is the single parse point, validateToken turns its failures into false,
 * and authenticate combines both paths into a RequestResponse carrying the user or a
 * bad-credential status.
 */
package com.welrozo.ppdrconference.helper;

import com.welrozo.ppdrconference.model.RequestResponse;
import com.welrozo.ppdrconference.service.UserService;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * JwtUtil: checks the HS256 tokens issued with the shared secret, and the API keys of m_user
 */
@Component
public class JwtUtil {

    private static final Logger logger = LogManager.getLogger(JwtUtil.class);

    @Value("${jwt.secret}")
    private String secret;

    @Autowired
    private UserService userService;

    private Claims getClaims(String token) {
        return Jwts.parserBuilder()
                .setSigningKey(Keys.hmacShaKeyFor(secret.getBytes(StandardCharsets.UTF_8)))
                .build()
                .parseClaimsJws(token)
                .getBody();
    }

    public boolean validateToken(String token) {
        try {
            getClaims(token);
            return true;
        } catch (JwtException | IllegalArgumentException e) {
            logger.warn("Invalid JWT token: {}", e.getMessage());
            return false;
        }
    }

    public String getUsernameFromToken(String token) {
        return getClaims(token).getSubject();
    }

    /**
     * Status 0 for a valid "Bearer" token or a known "ApiKey" from the given IP address
     */
    public RequestResponse authenticate(String scheme, String credential, String ipAddress) {
        RequestResponse returnValue = new RequestResponse();
        String user = null;
        // Scheme names are compared case-sensitively, so "bearer" or an unknown scheme leaves user
        // null and yields BAD_CREDENTIAL. A valid token is parsed twice, once to validate it and
        // once for its subject.
        if ("Bearer".equals(scheme) && validateToken(credential)) {
            user = getUsernameFromToken(credential);
        } else if ("ApiKey".equals(scheme)) {
            user = userService.retrieveUser(ipAddress, credential);
        }
        if (user == null) {
            returnValue.setStatus(Constants.NodeStatus.BAD_CREDENTIAL.getValue());
            returnValue.setMessage("Invalid credentials");
            return returnValue;
        }
        returnValue.setData(user);
        returnValue.setMessage("Authenticated");
        return returnValue;
    }
}
