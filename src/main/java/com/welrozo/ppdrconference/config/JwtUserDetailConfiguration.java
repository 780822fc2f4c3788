package com.welrozo.ppdrconference.config;

import java.util.ArrayList;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * JwtUserDetailConfiguration Class
 */
@Service
public class JwtUserDetailConfiguration implements UserDetailsService {
    /**
     * loadUserByUsername method, returns a user with an empty password and no authorities
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // This never throws UsernameNotFoundException. Any name from a valid token or the Cluster
        // branch yields a principal with an empty password and no authorities.
        return new User(username,"",new ArrayList<>());
    }

    /**
     * hasRole method, always returns false
     */
    public boolean hasRole(String username, String roleCode) {
        return false;
    }
}
