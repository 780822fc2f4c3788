/*
 * Checks an API key and caller IP against the m_user table and returns the matching username, or
 * null on every failure. A key match must also carry a stored IP that equals the caller's or holds
 * the wildcard "all-ip". No exception leaves the method; each failure is logged and turned into
 * null.
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.bootstrap.UsersDbConfiguration;
import com.welrozo.ppdrconference.helper.UserRowMapper;
import com.welrozo.ppdrconference.model.AuthUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class UserService {

    private static final Logger logger = LogManager.getLogger(UserService.class);
    /**
     * Built directly rather than injected, and it must be declared above jdbcTemplate because
     * field initializers run in textual order.
     */
    private final UsersDbConfiguration usersDbConfiguration = new UsersDbConfiguration();
    private final JdbcTemplate jdbcTemplate = usersDbConfiguration.usersJdbcTemplate();

    public String retrieveUser(String ipAddress, String apikey) {
        try {
            String sql = "select username, ipaddress, key_value FROM m_user WHERE key_value = ?";
            // queryForObject throws EmptyResultDataAccessException for no row and another
            // data-access exception for more than one row; the latter ends in the generic catch
            // and returns null.
            AuthUser user = jdbcTemplate.queryForObject(sql, new UserRowMapper(), apikey);

            if (user != null && user.getIpAddress() != null) {
                // A null ipAddress argument throws here and is caught below, so it too yields
                // null.
                if (ipAddress.equals(user.getIpAddress()) || "all-ip".equals(user.getIpAddress())) {
                    logger.info("User authenticated successfully: {} from IP: {}", user.getUsername(), ipAddress);
                    return user.getUsername();
                } else {
                    logger.warn("IP address mismatch for user: {} - Expected: {}, Actual: {}",
                            user.getUsername(), user.getIpAddress(), ipAddress);
                    return null;
                }
            } else {
                logger.warn("User found but IP address is null for API key");
                return null;
            }
        } catch (EmptyResultDataAccessException e) {
            logger.warn("No user found with API key");
            return null;
        } catch (Exception e) {
            logger.error("Error retrieving user with API key - Error: {}", e.getMessage(), e);
            return null;
        }
    }
}
