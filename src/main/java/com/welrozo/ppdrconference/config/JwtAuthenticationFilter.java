/*
 * Servlet filter, run once per request, that turns an Authorization header into a Spring Security
 * authentication. A Bearer value is checked with JwtUtil, and its username is loaded through
 * JwtUserDetailConfiguration. A Cluster value is accepted as the admin user only when it equals
 * the configured cluster key and the caller's IP is a known node. Bad headers get a 401 with a
 * JSON RequestResponse body and stop the chain, while requests with no header continue without
 * authentication, leaving later security rules to decide.
 */
package com.welrozo.ppdrconference.config;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.helper.HTTPHelper;
import com.welrozo.ppdrconference.helper.JwtUtil;
import com.welrozo.ppdrconference.model.RequestResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * JwtAuthenticationFilter class to authenticate JWT token
 */
@Component
public class JwtAuthenticationFilter extends OncePerRequestFilter {
    private static final Logger logger = LogManager.getLogger(JwtAuthenticationFilter.class);

    @Autowired
    private JwtUserDetailConfiguration jwtUserDetailConfiguration;

    @Autowired
    private JwtUtil jwtUtil;

    /**
     * doFilterInternal method to check whether the given request is Authenticated or not
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // One response body serves every rejection branch; only its message is set before it is
        // serialised.
        RequestResponse returnValue = new RequestResponse();
        try {

            String authorizationHeader = request.getHeader("Authorization");

            // A missing or blank header skips all checks, and the request reaches the chain below
            // with no authentication set.
            if (StringUtils.hasText(authorizationHeader)) {

                // Splitting on a single space means the header must be exactly a scheme and a
                // credential. For example, "Bearer abc.def.ghi" gives two parts, while a second
                // space yields more parts and falls to the rejection branch.
                String []authHeaderValues = authorizationHeader.split(" ");
                if (authHeaderValues.length == 2 && authHeaderValues[0].equals("Bearer")) {
                    String jwtToken = authHeaderValues[1];
                    if(!jwtUtil.validateToken(jwtToken)) {
                        logger.warn("Invalid JWT Token provided in the Authorization header");
                        returnValue.setMessage("Invalid JWT Token provided in the Authorization header");
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
                        // Returning without calling the chain ends the request with the 401
                        // already written.
                        return;
                    }
                    //token is valid, set the user in the security context
                    UserDetails userDetails = jwtUserDetailConfiguration.loadUserByUsername(jwtUtil.getUsernameFromToken(jwtToken));
                    // The credentials are null because the token has already proved the identity;
                    // the authorities come from the loaded user.
                    UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
                    logger.debug("User authenticated successfully with JWT token");
                } else if (authHeaderValues.length == 2 && authHeaderValues[0].equals("Cluster")) {
                    String userInputKey = authHeaderValues[1];
                    String userIpAddress = HTTPHelper.getRequestIp(request);
                    // Three checks decide the user: the configured key must be non-empty, it must
                    // equal the given key, and the request IP must be a key in NODE_IP_LIST.
                    // Failing any of them gives null and the 401 below.
                    String userName = (StringUtils.hasLength(Constants.CLUSTER_KEY) && userInputKey.equals(Constants.CLUSTER_KEY) ? (Constants.NODE_IP_LIST.containsKey(userIpAddress) ? "admin" : null) : null);
                    if (userName == null || userName.isEmpty()) {
                        logger.warn("Invalid API key provided in the Authorization header from IP address(Cluster): {}", userIpAddress);
                        returnValue.setMessage("Invalid API key provided in the Authorization header from IP address:" + userIpAddress);
                        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                        response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
                        return;
                    }
                    //API key is valid, set the user in the security context
                    UserDetails userDetails = jwtUserDetailConfiguration.loadUserByUsername(userName);
                    UsernamePasswordAuthenticationToken usernamePasswordAuthenticationToken = new UsernamePasswordAuthenticationToken(userDetails, null, userDetails.getAuthorities());
                    SecurityContextHolder.getContext().setAuthentication(usernamePasswordAuthenticationToken);
                    logger.debug("User authenticated successfully with API key for Cluster from IP address(Cluster): {}", userIpAddress);
                } else {
                    logger.warn("Invalid Authorization header value");
                    returnValue.setMessage("Invalid Authorization header value");
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
                    return;
                }
            }
        } catch (ExpiredJwtException ex) {
            // An expired token is not rejected here; the exception is stored as a request
            // attribute, and the request continues down the chain without authentication.
            request.setAttribute("exception", ex);
        } catch (UsernameNotFoundException | BadCredentialsException e) {
            logger.warn("Invalid credentials provided in the Authorization header", e);
            returnValue.setMessage("Invalid Token provided in the Authorization header");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
            return;
        } catch (Exception ex) {
            // Any other failure is only logged, and the request still proceeds down the chain.
            logger.error("Error occurred while authenticating the user", ex);
        }
        // Reached only when no rejection branch has returned.
        filterChain.doFilter(request, response);
    }
}
