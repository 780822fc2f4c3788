package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * J1: the program starts from Application.main with its INI settings, answers on /live, listens for RTCP
 */
class ApplicationTest extends ServerTestSupport {

    @Test
    void startsAndAnswersLive() throws Exception {
        HttpResponse<String> response = http("GET", "/api/v2/packet/live", null);
        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("State Security Check Ok"));
        // A count of zero or more only shows that the table exists and can be queried.
        assertTrue(db.queryForObject("select count(*) from mcx_conference", Integer.class) >= 0);
        // Binding must fail; if this socket opens, the port is free and the server is not
        // listening on it.
        try (DatagramSocket taken = new DatagramSocket(RTCP_PORT, InetAddress.getLoopbackAddress())) {
            throw new AssertionError("RTCP port not bound by the server");
        } catch (SocketException expected) {
            // the RTCP listener holds the INI's RTCP-LISTEN-PORT
        }
    }
}
