/*
 * Four JSON clients join g6 with rank values 1, 3 and 5 for 6001 to 6003, and 6004 registered as a
 * dispatcher. The test shows a lower rank denied while 6002 holds the floor, and a release by
 * someone other than the holder answered with floor-deny. It also shows 6003 (value 5) taking the
 * floor from 6002 (value 3), and the dispatcher taking it from 6003. After each step it reads the
 * holder from mcx_conference.control_with.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.welrozo.ppdrconference.helper.Constants;

import org.junit.jupiter.api.Test;

/**
 * The floor rules under J3 to J7: deny while held, release by the holder only, revoke by a higher rank
 * (pbx.m_vipmaster) and by a dispatcher (mcx_dispatcher)
 */
class FloorRulesTest extends ServerTestSupport {

    private static String controlWith(String group) {
        return db.queryForObject("select control_with from mcx_conference where conference_no = ?", String.class,
                group);
    }

    @Test
    void onlyTheHolderReleasesAndHigherRanksRevoke() throws Exception {
        // Switches the server to JSON PTT so the ptt(...) messages are understood.
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g6", "6001", "6002", "6003", "6004");
        db.update("delete from mcx_dispatcher where extension_number = '6004'");
        db.update("insert into pbx.extensions (extension, designation) values ('6001', 'Unit 1'), ('6002', 'Unit 2'),"
                + " ('6003', 'Chief'), ('6004', 'Dispatch')");
        db.update("insert into pbx.m_vipmaster (officeext, phone) values ('6001', '1'), ('6002', '3'), ('6003', '5')");
        db.update("insert into mcx_dispatcher (extension_number, user_type) values ('6004', 'dispatcher')");
        try (Client low = new Client(); Client middle = new Client(); Client chief = new Client();
             Client dispatcher = new Client()) {
            Client[] clients = {low, middle, chief, dispatcher};
            // Index i maps to extension 600(i+1), matching the order of the clients array.
            for (int i = 0; i < clients.length; i++) {
                clients[i].send(ptt("join-session", "600" + (i + 1), "g6"));
                assertNotNull(clients[i].receiveJson("conference-join-ack"));
            }

            middle.send(ptt("floor-request", "6002", "g6"));
            assertNotNull(middle.receiveJson("floor-granted"));
            low.send(ptt("floor-request", "6001", "g6"));
            assertNotNull(low.receiveJson("floor-deny"));
            assertEquals("6002", controlWith("g6"));

            // The release comes from a client that does not hold the floor, so control_with must
            // stay 6002.
            low.send(ptt("floor-release", "6001", "g6"));
            assertNotNull(low.receiveJson("floor-deny"));
            assertEquals("6002", controlWith("g6"));

            chief.send(ptt("floor-request", "6003", "g6"));
            // Revocation first tells the old holder its floor is released, then grants the chief.
            assertNotNull(middle.receiveJson("floor-release-ack"));
            assertNotNull(chief.receiveJson("floor-granted"));
            assertEquals("6003", controlWith("g6"));

            // 6004 has no m_vipmaster rank and still takes the floor from the highest rank,
            // through its mcx_dispatcher row alone.
            dispatcher.send(ptt("floor-request", "6004", "g6"));
            assertNotNull(dispatcher.receiveJson("floor-granted"));
            assertEquals("6004", controlWith("g6"));
        }
        db.update("delete from mcx_dispatcher where extension_number = '6004'");
    }
}
