package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.mcx.Heartbeat;
import com.welrozo.ppdrconference.mcx.MCPCConnect;
import com.welrozo.ppdrconference.mcx.McptFloorRelease;
import com.welrozo.ppdrconference.mcx.McptFloorRequest;
import com.welrozo.ppdrconference.model.MCPTTData;

import org.junit.jupiter.api.Test;

/**
 * J3: join and audio floor over MCX RTCP, packets built with the project's own encoders
 */
class McxFloorControlTest extends ServerTestSupport {

    static byte[] connect(String user) {
        return new MCPCConnect().send(1, "session", "group", 0, "", 1, user, "key");
    }

    static byte[] floorRequest(String user) {
        return new McptFloorRequest().send(1, 1, user, "VIPs", 'B', "alias", 0);
    }

    static byte[] floorRelease(String user) {
        return new McptFloorRelease().send(1, user, "VIPs", 'B');
    }

    @Test
    void joinGrantTakenDenyReleaseAndHeartbeat() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = true;
        clean("g3", "3001", "3002");
        try (Client first = new Client(); Client second = new Client()) {
            first.send(connect("3001@g3"));
            assertNotNull(first.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceAck));
            second.send(connect("3002@g3"));
            assertNotNull(second.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceAck));

            first.send(floorRequest("3001@g3"));
            MCPTTData granted = first.receiveMcx("MCPT", Constants.MCX_MCPT.floorGranted);
            assertNotNull(granted);
            assertNotNull(second.receiveMcx("MCPT", Constants.MCX_MCPT.floorTaken));
            assertEquals("3001", db.queryForObject(
                    "select control_with from mcx_conference where conference_no = 'g3'", String.class));

            second.send(floorRequest("3002@g3"));
            assertNotNull(second.receiveMcx("MCPT", Constants.MCX_MCPT.floorDeny));

            first.send(floorRelease("3001@g3"));
            assertNotNull(second.receiveMcx("MCPT", Constants.MCX_MCPT.floorIdle));

            db.update("update mcx_participant set keep_alive_epoch = 0 where participant_no = '3001'");
            first.send(new Heartbeat().send("3001@IHF"));
            Thread.sleep(1500);
            assertTrue(db.queryForObject("select keep_alive_epoch from mcx_participant where participant_no = '3001'",
                    Long.class) > 0);
        }
    }
}
