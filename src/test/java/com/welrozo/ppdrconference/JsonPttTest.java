/*
 * Two UDP clients join g5 with JSON messages and walk the floor through grant, taken, release and
 * idle, then check the health ack. Only the second client sees floor-taken and floor-idle, and
 * floor-taken names the holder as user@group. An unknown message type and text that is not JSON at
 * all get no answer.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.helper.Constants;

import org.junit.jupiter.api.Test;

/**
 * J5: PTT over JSON on UDP
 */
class JsonPttTest extends ServerTestSupport {

    @Test
    void joinFloorAndHealthOverJson() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g5", "5001", "5002");
        try (Client first = new Client(); Client second = new Client()) {
            first.send(ptt("join-session", "5001", "g5"));
            assertNotNull(first.receiveJson("conference-join-ack"));
            second.send(ptt("join-session", "5002", "g5"));
            assertNotNull(second.receiveJson("conference-join-ack"));

            first.send(ptt("floor-request", "5001", "g5"));
            assertNotNull(first.receiveJson("floor-granted"));
            assertTrue(second.receiveJson("floor-taken").contains("\"floorWith\":\"5001@g5\""));

            first.send(ptt("floor-release", "5001", "g5"));
            assertNotNull(first.receiveJson("floor-release-ack"));
            assertNotNull(second.receiveJson("floor-idle"));

            first.send(ptt("health-update", "5001", "g5"));
            assertNotNull(first.receiveJson("health-update-ack"));

            first.send(ptt("no-such-message", "5001", "g5"));
            first.send("not a packet");
            // A predicate accepting every packet means nothing at all may arrive within 1500 ms,
            // not even an error reply.
            assertNull(first.receive(1500, bytes -> true));
        }
    }
}
