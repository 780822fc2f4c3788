/*
 * Builds the HTTP security chain. It is stateless, with CSRF, HTTP Basic and form login turned
 * off, and every request except those on the messaging-messages path needs authentication.
 * JwtAuthenticationFilter runs before the username/password filter, so it can establish the caller
 * before authorization is checked. A request that reaches a protected path unauthenticated gets a
 * 401 with a JSON RequestResponse body.
 */
package com.welrozo.ppdrconference.config;

import com.welrozo.ppdrconference.model.RequestResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * SecurityConfiguration: the API needs a caller authenticated by JwtAuthenticationFilter; the STOMP
 * endpoint checks its CONNECT in StompConnectChannelInterceptor
 */
@Configuration
public class SecurityConfiguration {

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, JwtAuthenticationFilter jwtAuthenticationFilter)
            throws Exception {
        http.csrf().disable()
                .httpBasic().disable()
                .formLogin().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS)
                .and()
                .authorizeRequests()
                .antMatchers("/app/v2/messaging/messages/**").permitAll()
                .anyRequest().authenticated()
                .and()
                .exceptionHandling().authenticationEntryPoint((request, response, exception) -> {
                    RequestResponse returnValue = new RequestResponse();
                    returnValue.setMessage("Authorization header required");
                    // The status is set before the body is written, because the headers go out
                    // once the response is committed.
                    response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                    response.getWriter().write(new ObjectMapper().writeValueAsString(returnValue));
                })
                .and()
                .addFilterBefore(jwtAuthenticationFilter, UsernamePasswordAuthenticationFilter.class);
        return http.build();
    }
}
