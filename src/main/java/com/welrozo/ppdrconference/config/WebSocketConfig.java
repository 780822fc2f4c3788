/*
 * Sets up STOMP messaging over WebSocket with an in-memory broker. Inbound frames pass through the
 * CONNECT interceptor and are handled on a bounded thread pool, outbound frames use a separate
 * pool, and a small scheduler drives the broker heartbeats. Clients connect at one endpoint, send
 * to the application prefix and subscribe under the topic prefix.
 */
package com.welrozo.ppdrconference.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * WebsocketConfig class to configure the WebSockets
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Autowired
    StompConnectChannelInterceptor stompConnectChannelInterceptor;

    @Bean
    public ThreadPoolTaskExecutor clientInboundExecutor() {//in
        ThreadPoolTaskExecutor ex = new ThreadPoolTaskExecutor();
        ex.setThreadNamePrefix("ws-in-");
        // The pool has at least four threads, or one per available processor if there are more;
        // for example, 8 processors give a core of 8 and a max of 16. Threads beyond the core
        // start only once the 10000-slot queue is full.
        ex.setCorePoolSize(Math.max(4, Runtime.getRuntime().availableProcessors()));
        ex.setMaxPoolSize(ex.getCorePoolSize() * 2);
        ex.setQueueCapacity(10000);
        ex.setKeepAliveSeconds(30);
        ex.initialize();
        return ex;
    }

    @Bean
    public ThreadPoolTaskExecutor clientOutboundExecutor() {//out
        ThreadPoolTaskExecutor ex = new ThreadPoolTaskExecutor();
        ex.setThreadNamePrefix("ws-out-");
        ex.setCorePoolSize(Math.max(4, Runtime.getRuntime().availableProcessors()));
        ex.setMaxPoolSize(ex.getCorePoolSize() * 2);
        // Outbound gets twice the inbound queue capacity; the sizing otherwise mirrors the inbound
        // pool.
        ex.setQueueCapacity(20000);
        ex.setKeepAliveSeconds(30);
        ex.initialize();
        return ex;
    }

    @Bean
    public ThreadPoolTaskScheduler wsScheduler() {// heartbeat
        ThreadPoolTaskScheduler s = new ThreadPoolTaskScheduler();
        s.setPoolSize(2);
        s.setThreadNamePrefix("ws-hb-");
        s.initialize();
        return s;
    }
    /**
	 * Method to configure the executor service, so that when messages are received over the channel while
	 * processing the current job, we then don't block the thread and instead the received job is queued to process later
	 */
    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration.interceptors(stompConnectChannelInterceptor);
        // Inside a @Configuration class, this call returns the same singleton bean rather than
        // building a new pool.
        registration.taskExecutor(clientInboundExecutor());

    }
    @Override
    public void configureMessageBroker(final MessageBrokerRegistry config) {
        // The broker needs a TaskScheduler to send heartbeats; 10000 ms each way means the server
        // sends one every 10 s and expects the client to do the same.
        config.enableSimpleBroker("/app/v2/messaging/topic")// Enable a simple in-memory broker
                .setHeartbeatValue(new long[]{10_000, 10_000})// Keepalive all: server sends, client sends
                .setTaskScheduler(wsScheduler());

        config.setApplicationDestinationPrefixes("/app/v2/messaging/app");
    }

    @Override
    public void registerStompEndpoints(final StompEndpointRegistry registry) {
        registry.addEndpoint("/app/v2/messaging/messages").setAllowedOriginPatterns("*");
        // Registering the same path twice exposes it both as a plain WebSocket and with the SockJS
        // fallback.
        registry.addEndpoint("/app/v2/messaging/messages").setAllowedOriginPatterns("*").withSockJS();
    }
    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
        registration.taskExecutor(clientOutboundExecutor());
    }
}
