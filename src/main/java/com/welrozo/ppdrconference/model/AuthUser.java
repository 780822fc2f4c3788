package com.welrozo.ppdrconference.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * AuthUser: an API-key user of table m_user
 */
@Getter
@AllArgsConstructor
public class AuthUser {
    private String username;
    private String ipAddress;
    private String keyValue;
}
