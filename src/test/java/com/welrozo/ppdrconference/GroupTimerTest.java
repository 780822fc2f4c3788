/*
 * Exercises the group monitor by lowering the static limits, then restoring them in finally so
 * later tests see the usual values. With a floor limit of 3, the holder gets no floor-release-ack
 * within 2000 ms but does get one after that, followed by floor-idle and conference-disconnect for
 * the member. With heartbeat enforcement and no health-update sent, the member is disconnected
 * within 8 s. Under CONFERENCE_PROVIDER 2, a channel row removed and restored every 3 s must not
 * cause a disconnect.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.welrozo.ppdrconference.helper.Constants;

import org.junit.jupiter.api.Test;

/**
 * J12: the group's monitor ends a floor held past MAX-PTT-DURATION, then the call after DISCONNECT-DURATION, and
 * the call of a floor holder whose heartbeats stop; a call is not ended for empty readings between live ones
 */
class GroupTimerTest extends ServerTestSupport {

    @Test
    void floorAndCallEndByThemselves() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        Constants.MAX_PTT_DURATION = 3;
        Constants.DISCONNECT_DURATION = 3;
        clean("g12", "12001", "12002");
        try (Client holder = joined("12001", "g12"); Client member = joined("12002", "g12")) {

            holder.send(ptt("floor-request", "12001", "g12"));
            assertNotNull(holder.receiveJson("floor-granted"));
            // receive returns null when no packet matching the predicate arrives in time, so this
            // asserts the floor outlives the first 2000 ms.
            assertNull(holder.receive(2000, bytes -> new String(bytes).contains("floor-release-ack")));
            assertNotNull(holder.receiveJson("floor-release-ack"));
            assertNotNull(member.receiveJson("floor-idle"));
            assertNotNull(member.receiveJson("conference-disconnect"));
        } finally {
            Constants.MAX_PTT_DURATION = 60;
            Constants.DISCONNECT_DURATION = 5;
        }
    }

    @Test
    void floorHolderWithoutHeartbeatsIsCutOff() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        // The holder never sends health-update, so only the heartbeat timer can end its call.
        Constants.ENFORCE_HEALTH_PACKET_TIMER = true;
        Constants.MAX_WAIT_HEALTH_PACKET = 2;
        clean("g12h", "12101", "12102");
        try (Client holder = joined("12101", "g12h"); Client member = joined("12102", "g12h")) {
            holder.send(ptt("floor-request", "12101", "g12h"));
            assertNotNull(holder.receiveJson("floor-granted"));
            assertNotNull(member.receive(8000, bytes -> new String(bytes).contains("conference-disconnect")));
        } finally {
            Constants.ENFORCE_HEALTH_PACKET_TIMER = false;
            Constants.MAX_WAIT_HEALTH_PACKET = 6;
        }
    }

    @Test
    void callWithSomeEmptyReadingsBetweenLiveOnesGoesOn() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        Constants.CONFERENCE_PROVIDER = 2;
        clean("g12c", "12201", "12202");
        String channel = "insert into channels (uuid, cid_num, application, application_data)"
                + " values ('uuid-12202', '12202', 'conference', 'g12c@default')";
        db.update("delete from channels where uuid = 'uuid-12202'");
        try (Client holder = joined("12201", "g12c"); Client member = joined("12202", "g12c")) {
            holder.send(ptt("floor-request", "12201", "g12c"));
            assertNotNull(holder.receiveJson("floor-granted"));
            // The member's channel row is present once the floor is granted; its uuid and
            // application_data tie it to 12202 and g12c.
            db.update(channel);
            // Three cycles of 3 s without the row and 3 s with it, about 18 s in all, with the row
            // restored at the end.
            for (int i = 0; i < 3; i++) {
                db.update("delete from channels where uuid = 'uuid-12202'");
                Thread.sleep(3000);
                db.update(channel);
                Thread.sleep(3000);
            }
            assertNull(member.receive(1000, bytes -> new String(bytes).contains("conference-disconnect")));
        } finally {
            Constants.CONFERENCE_PROVIDER = 4;
            db.update("delete from channels where uuid = 'uuid-12202'");
        }
    }
}
