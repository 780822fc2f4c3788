/*
 * Checks both entry points: a JWT signed with the test key, or a cluster key from loopback, passes
 * on REST; a JWT, or an ApiKey row in m_user allowed from any IP, passes the STOMP CONNECT. The
 * refusals then cover malformed, expired and foreign-signed tokens, a wrong cluster key, the right
 * key from another IP, a missing header, and unknown or IP-bound API keys over STOMP.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.messaging.simp.stomp.StompHeaders;

/**
 * J2 and the CONNECT of J6: the two doors (REST, STOMP), then their refusals
 */
class AuthenticationTest extends ServerTestSupport {

    /**
     * Tokens signed with this key are accepted in restAcceptsTokenAndClusterKey, so it has to
     * agree with the server's key. hmacShaKeyFor rejects keys shorter than 32 bytes.
     */
    static final String SECRET = "change-this-secret-of-at-least-32-bytes";

    /**
     * A negative validMillis gives an already expired token; refusals passes -1000.
     */
    static String token(String user, long validMillis) {
        return Jwts.builder().setSubject(user).setExpiration(new Date(System.currentTimeMillis() + validMillis))
                .signWith(Keys.hmacShaKeyFor(SECRET.getBytes(StandardCharsets.UTF_8))).compact();
    }

    static HttpResponse<String> live(String authorization, String ip) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(BASE_URL + "/api/v2/packet/live"));
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        if (ip != null) {
            request.header("X-ORIG-IP", ip);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The Authorization value goes into the STOMP CONNECT frame, not the WebSocket handshake
     * headers, which stay empty. A refused connect surfaces as an exception from get within 5
     * seconds.
     */
    static StompSession stompConnect(String authorization) throws Exception {
        WebSocketStompClient client = new WebSocketStompClient(new StandardWebSocketClient());
        StompHeaders headers = new StompHeaders();
        headers.add("Authorization", authorization);
        return client.connect("ws://127.0.0.1:18080/app/v2/messaging/messages", new WebSocketHttpHeaders(), headers,
                new StompSessionHandlerAdapter() {
                }).get(5, TimeUnit.SECONDS);
    }

    @Test
    void restAcceptsTokenAndClusterKey() throws Exception {
        assertEquals(200, live("Bearer " + token("operator", 60000), null).statusCode());
        HttpResponse<String> cluster = live("Cluster " + CLUSTER_KEY, "127.0.0.1");
        assertEquals(200, cluster.statusCode());
        assertTrue(cluster.body().contains("State Security Check Ok"));
    }

    @Test
    void stompAcceptsTokenAndApiKey() throws Exception {
        // Deleting first lets the insert succeed on reruns; 'all-ip' lets the key connect from any
        // address.
        db.update("delete from m_user where username = 'console'");
        db.update("insert into m_user (username, ipaddress, key_value) values ('console', 'all-ip', 'console-key')");
        assertTrue(stompConnect("Bearer " + token("operator", 60000)).isConnected());
        assertTrue(stompConnect("ApiKey console-key").isConnected());
    }

    @Test
    void refusals() throws Exception {
        HttpResponse<String> badToken = live("Bearer not-a-token", null);
        assertEquals(401, badToken.statusCode());
        assertTrue(badToken.body().contains("Invalid JWT Token"));
        // Expired one second ago, so an otherwise valid signature is still refused.
        assertEquals(401, live("Bearer " + token("operator", -1000), null).statusCode());
        // Has no expiration at all, so only the foreign signing key causes the 401.
        assertEquals(401, live("Bearer " + Jwts.builder().setSubject("x")
                .signWith(Keys.hmacShaKeyFor("another-secret-of-at-least-32-bytes!".getBytes())).compact(), null)
                .statusCode());
        HttpResponse<String> badKey = live("Cluster wrong-key", "127.0.0.1");
        assertEquals(401, badKey.statusCode());
        assertTrue(badKey.body().contains("Invalid API key"));
        // The correct cluster key is refused when the claimed origin is not loopback.
        assertEquals(401, live("Cluster " + CLUSTER_KEY, "10.9.8.7").statusCode());
        HttpResponse<String> none = live(null, null);
        assertEquals(401, none.statusCode());
        assertTrue(none.body().contains("Authorization header required"));

        db.update("delete from m_user where username = 'desk'");
        db.update("insert into m_user (username, ipaddress, key_value) values ('desk', '192.0.2.7', 'desk-key')");
        assertThrows(Exception.class, () -> stompConnect("Bearer not-a-token"));
        assertThrows(Exception.class, () -> stompConnect("ApiKey unknown-key"));
        // desk-key is bound to another address, so the local connect is refused even though the
        // key exists.
        assertThrows(Exception.class, () -> stompConnect("ApiKey desk-key"));
    }
}
