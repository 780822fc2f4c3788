/*
 * Drives audio floor control with binary MCX packets built by the project's encoders: join ack,
 * grant with floor-taken to the other member, deny, idle after release, and a heartbeat that
 * refreshes keep_alive_epoch. A second test checks that values given to encoders are read back by
 * MCXRTCP, that a padded User ID is accepted, and that a hand-built queued-user packet parses.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.mcx.GroupDynamicDataNotifymessage;
import com.welrozo.ppdrconference.mcx.Heartbeat;
import com.welrozo.ppdrconference.mcx.MBMSMapBearer;
import com.welrozo.ppdrconference.mcx.MCPCConnect;
import com.welrozo.ppdrconference.mcx.MCXRTCP;
import com.welrozo.ppdrconference.mcx.McptFloorGranted;
import com.welrozo.ppdrconference.mcx.McptFloorRelease;
import com.welrozo.ppdrconference.mcx.McptFloorRequest;
import com.welrozo.ppdrconference.mcx.McptFloorTaken;
import com.welrozo.ppdrconference.model.MCPTTData;

import org.junit.jupiter.api.Test;

/**
 * J3: join and audio floor over MCX RTCP, packets built with the project's own encoders
 */
class McxFloorControlTest extends ServerTestSupport {

    /**
     * Every argument except the user is fixed; McxVideoFloorTest reuses this join packet.
     */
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

            // The epoch is zeroed first so that a value above zero can only come from this
            // heartbeat. The heartbeat names 3001 with a suffix other than the group.
            db.update("update mcx_participant set keep_alive_epoch = 0 where participant_no = '3001'");
            first.send(new Heartbeat().send("3001@IHF"));
            // The heartbeat gets no reply to wait for, so the test pauses before reading the
            // database.
            Thread.sleep(1500);
            assertTrue(db.queryForObject("select keep_alive_epoch from mcx_participant where participant_no = '3001'",
                    Long.class) > 0);
        }
    }

    @Test
    void fieldsAsTheyStandOnTheWire() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = true;
        clean("g3p", "3101");
        try (Client client = new Client()) {
            client.send(connect("3101@g3p"));
            assertNotNull(client.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceAck));
            byte[] padded = floorRequest("3101@g3p");
            padded[17] = 8; // the User ID's own length, its two zero bytes of padding after it
            client.send(padded);
            assertNotNull(client.receiveMcx("MCPT", Constants.MCX_MCPT.floorGranted));
        }

        // Round trips through encoder and parser: 300 given to the floor-taken encoder comes back
        // as the message sequence, and 200 given to the granted encoder comes back as the
        // duration.
        assertEquals(300, new MCXRTCP(new McptFloorTaken().send(1, "3101@g3p", 1, 300, 'B', 1, "alias", 0))
                .getData().getMessageSequence());
        assertEquals(200, new MCXRTCP(new McptFloorGranted().send(1, 200, 1, 1, "3101@g3p", 0, 1, "", 0, 0, "VIPs",
                'B')).getData().getDuration());
        byte[] queuedUsers = {(byte) 0x89, (byte) 204, 0, 4, 0, 0, 0, 1, 'M', 'C', 'P', 'T', 22, 6, 1, '5', '0', '0',
                '1', 0};
        // The parser reads the queued user id 5001 out of a packet written byte by byte instead of
        // by an encoder.
        assertEquals("5001", new MCXRTCP(queuedUsers).getData().getListOfQueuedUsers().getQueuedUserID());

        // Group names with non-ASCII letters must encode without throwing.
        assertDoesNotThrow(() -> new GroupDynamicDataNotifymessage().send(1, 1, "3101", 1, "Süd", "Nord-Ost Ä"));
        byte[] bearer = new MBMSMapBearer().send(1, "group", "tmgi", 1);
        // The two bearer packets differ only in the last argument, and the test pins the byte 15
        // from the end (14) for 1 and the byte 11 from the end (10) for 0.
        assertEquals(14, bearer[bearer.length - 15]);
        byte[] bearerWithoutFloorLine = new MBMSMapBearer().send(1, "group", "tmgi", 0);
        assertEquals(10, bearerWithoutFloorLine[bearerWithoutFloorLine.length - 11]);
    }
}
