package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.messaging.RedisMessageSubscriber;

import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.WriterAppender;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;

/**
 * J6: PTT over STOMP WebSocket; J16: Redis pub/sub
 */
class MessagingTest extends ServerTestSupport {

    private static String next(BlockingQueue<String> replies, String messageType) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            String reply = replies.poll(500, TimeUnit.MILLISECONDS);
            if (reply != null && reply.contains("\"messageType\":\"" + messageType + "\"")) {
                return reply;
            }
        }
        return null;
    }

    @Test
    void pttOverWebSocket() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g7ws", "7001");
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        StompSession session = AuthenticationTest.stompConnect("Bearer " + AuthenticationTest.token("7001", 60000));
        session.subscribe("/app/v2/messaging/topic/mcx7001", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return byte[].class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                replies.add(new String((byte[]) payload));
            }
        });
        StompHeaders send = new StompHeaders();
        send.setDestination("/app/v2/messaging/app/ptt-message");
        send.set("content-type", "application/json");
        session.send(send, ptt("join-session", "7001", "g7ws").getBytes());
        assertNotNull(next(replies, "conference-join-ack"));
        session.send(send, ptt("floor-request", "7001", "g7ws").getBytes());
        assertNotNull(next(replies, "floor-granted"));
        session.disconnect();
    }

    @Test
    void redisMessageReachesTheSubscriber() throws Exception {
        StringWriter log = new StringWriter();
        Logger subscriberLogger = (Logger) LogManager.getLogger(RedisMessageSubscriber.class);
        WriterAppender appender = WriterAppender.createAppender(PatternLayout.newBuilder().withPattern("%m%n").build(),
                null, log, "capture", false, true);
        appender.start();
        subscriberLogger.addAppender(appender);
        try {
            Constants.redisMessagePublisher.publish("unit-7 on scene");
            long end = System.currentTimeMillis() + 5000;
            while (!log.toString().contains("unit-7 on scene") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertTrue(log.toString().contains("Message received : unit-7 on scene"));
        } finally {
            subscriberLogger.removeAppender(appender);
        }
    }
}
