package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrozo.ppdrconference.helper.Constants;

import org.junit.jupiter.api.Test;

/**
 * J15: with ENABLE-SIMULATION, a group with enable_simulation gets its floor assigned and released by itself
 */
class SimulationTest extends ServerTestSupport {

    @Test
    void simulatedGroupTakesAndReleasesTheFloor() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g15", "15001");
        try (Client member = joined("15001", "g15")) {
            db.update("update mcx_conference set enable_simulation = true, assign_simulated_floor_to = '15001',"
                    + " nextpttepoch = 0 where conference_no = 'g15'");
            assertNotNull(member.receive(15000, bytes -> new String(bytes).contains("\"floor-granted\"")));
            assertNotNull(member.receive(20000, bytes -> new String(bytes).contains("\"floor-release-ack\"")));
        } finally {
            db.update("update mcx_conference set enable_simulation = false where conference_no = 'g15'");
        }
    }
}
