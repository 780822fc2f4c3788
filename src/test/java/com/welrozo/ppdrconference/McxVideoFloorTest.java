/*
 * Runs the video floor over MCX: two clients join with the audio join packet, a transmission
 * request is granted over MCV1 while the other member gets arbitration-taken, and a second request
 * is rejected. On release the releaser gets an MCV2 ack, and the other member gets the audio
 * floor-idle message. A second test round-trips encoder values through MCXRTCP.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.mcx.MCXRTCP;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionArbitrationTaken;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionGranted;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionRelease;
import com.welrozo.ppdrconference.mcx.mcvideo.TransmissionRequest;
import com.welrozo.ppdrconference.model.MCPTTData;

import org.junit.jupiter.api.Test;

/**
 * J4: video floor over MCX RTCP (MCV0 request and release, answered over MCV1 and MCV2)
 */
class McxVideoFloorTest extends ServerTestSupport {

    @Test
    void videoGrantDenyAndRelease() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = true;
        clean("g4", "4001", "4002");
        try (Client first = new Client(); Client second = new Client()) {
            first.send(McxFloorControlTest.connect("4001@g4"));
            assertNotNull(first.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceAck));
            second.send(McxFloorControlTest.connect("4002@g4"));
            assertNotNull(second.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceAck));

            first.send(new TransmissionRequest().send(1, 1, "4001@g4", 'B'));
            assertNotNull(first.receiveMcx("MCV1", Constants.MCX_MCV1.transmissionGranted));
            assertNotNull(second.receiveMcx("MCV1", Constants.MCX_MCV1.transmissionArbitrationTaken));

            second.send(new TransmissionRequest().send(1, 1, "4002@g4", 'B'));
            assertNotNull(second.receiveMcx("MCV1", Constants.MCX_MCV1.transmissionRejected));

            first.send(new TransmissionRelease().send(1, "4001@g4", 'B'));
            assertNotNull(first.receiveMcx("MCV2", Constants.MCX_MCV2.transmissionControlAck));
            assertNotNull(second.receiveMcx("MCPT", Constants.MCX_MCPT.floorIdle));
        }
    }

    @Test
    void transmissionFieldsAsTheyStandOnTheWire() {
        // The identity contains a non-ASCII letter, so only its ASCII prefix is checked after
        // decoding.
        MCPTTData taken = new MCXRTCP(new TransmissionArbitrationTaken().send(1, "4001ü@g4", 1, 300, 'B', 1)).getData();
        assertEquals(300, taken.getMessageSequence());
        assertTrue(taken.getGrantedPartyIdentity().startsWith("4001"));
        // 300 given to the granted encoder is read back as the queue size.
        assertEquals(300, new MCXRTCP(new TransmissionGranted().send(1, 10, 1, 1, "4001@g4", 300, 1, "", 0, 0, 'B'))
                .getData().getQueueSize());
    }
}
