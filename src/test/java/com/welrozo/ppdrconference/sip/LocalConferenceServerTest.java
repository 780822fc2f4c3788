package com.welrozo.ppdrconference.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.ServerTestSupport;
import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.mcx.MCPCConnect;
import com.welrozo.ppdrconference.model.MCPTTData;

import org.junit.jupiter.api.Test;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.OnDtmfDigitParam;
import org.pjsip.pjsua2.OnIncomingCallParam;

/**
 * J14: a call to the local conference server, through the pjsua2 stand-in: checked, answered into its channel
 * slot, joined to the group's PTTLocalMux (the floor holds while the call is up), DTMF, then the disconnect; a
 * dispatcher's call into a group without a call asks its members to join
 */
class LocalConferenceServerTest extends ServerTestSupport {

    private static OnIncomingCallParam invite(int callId, String caller, String group, boolean checked) {
        return new OnIncomingCallParam(callId, "INVITE sip:" + group + "@ppdr.test SIP/2.0\r\n"
                + "From: <sip:" + caller + "@127.0.0.1>\r\nTo: <sip:" + group + "@ppdr.test>\r\nCall-ID: call-" + callId
                + "\r\n" + (checked ? "X-Bearer: token\r\nX-coral_sbc_callid: sbc-" + callId + "\r\n" : "") + "\r\n");
    }

    private static boolean inCall(String participant) {
        return Boolean.TRUE.equals(db.queryForObject(
                "select is_in_call from mcx_participant where participant_no = ?", Boolean.class, participant));
    }

    @Test
    void callIsCheckedAnsweredJoinedAndDisconnected() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        Constants.CONFERENCE_PROVIDER = 1;
        String group = "g14x" + System.currentTimeMillis() % 100000;
        clean(group, "14001");
        PPDRAccount account = new PPDRAccount(new AccountConfig());
        try (Client caller = new Client()) {
            if (Constants.ppdrApp.get() == null) {
                account.onIncomingCall(invite(3, "14001", group, true));
                assertEquals(603, Call.lookup(3).getInfo().getLastStatusCode());

                PPDRApp app = new PPDRApp();
                app.uaConfiguration.setMaxCalls(Constants.MAX_CALLS);
                Constants.ppdrApp.set(app);
            }
            long end = System.currentTimeMillis() + 10000;
            while (!Constants.conferenceService.get().isSyncDone && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }

            caller.send(ptt("join-session", "14001", group));
            assertNotNull(caller.receiveJson("conference-join-ack"));

            account.onIncomingCall(invite(4, "14001", group, false));
            assertEquals(503, Call.lookup(4).getInfo().getLastStatusCode());

            account.onIncomingCall(invite(5, "14001", group, true));
            SIPCall call = (SIPCall) Call.lookup(5);
            assertEquals(200, call.getInfo().getLastStatusCode());
            assertTrue(PPDRAccount.calls.contains(call));
            Thread.sleep(1500);
            assertTrue(inCall("14001"));

            call.onDtmfDigit(new OnDtmfDigitParam("2"));
            assertNotNull(caller.receiveJson("floor-granted"));
            Thread.sleep(1500);
            assertEquals("14001", db.queryForObject(
                    "select control_with from mcx_conference where conference_no = ?", String.class, group));
            call.onDtmfDigit(new OnDtmfDigitParam("3"));
            assertNotNull(caller.receiveJson("floor-release-ack"));

            call.endCall();
            Thread.sleep(1500);
            assertFalse(PPDRAccount.calls.contains(call));
            assertFalse(inCall("14001"));

            // a dispatcher calling into a group with no call: the members are asked to join the new session
            Constants.ENABLE_MCX_SIGNALING = true;
            clean(group + "d", "14003");
            try (Client member = new Client()) {
                member.send(new MCPCConnect().send(1, "session", "group", 0, "", 1, "14003@" + group + "d", "key"));
                assertNotNull(member.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceAck));
                account.onIncomingCall(new OnIncomingCallParam(6, "INVITE sip:" + group + "d@ppdr.test SIP/2.0\r\n"
                        + "From: <sip:14002@127.0.0.1>\r\nTo: <sip:" + group + "d@ppdr.test>\r\nCall-ID: call-6\r\n"
                        + "X-DISPATCHER: true\r\n\r\n"));
                MCPTTData joinRequest = member.receiveMcx("MCPC", Constants.MCX_MCPC.conferenceConnect);
                assertNotNull(joinRequest);
                assertEquals(36, joinRequest.getMcpttSessionURIStr().length(), joinRequest.getMcpttSessionURIStr());
                ((SIPCall) Call.lookup(6)).endCall();
            }
        } finally {
            Constants.CONFERENCE_PROVIDER = 4;
            Constants.ENABLE_MCX_SIGNALING = false;
            clean(group);
            clean(group + "d");
        }
    }
}
