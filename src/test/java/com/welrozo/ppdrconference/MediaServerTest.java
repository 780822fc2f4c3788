/*
 * Starts an event-socket process from a single Java source file and collects its printed output in
 * a temp file. With CONFERENCE_PROVIDER 2 and server invites on, a floor grant must reach it as
 * bgapi originate and luarun commands. SIPServer's member queries, an async originate and a
 * channel kill are checked against that process, then it is killed to show that a floor release is
 * still acknowledged.
 */
package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrozo.ppdrconference.helper.Constants;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J13: CONFERENCE-PROVIDER 2 drives the media server over its event socket through SIPServer; with the media
 * server down the floor is still answered
 */
class MediaServerTest extends ServerTestSupport {

    /**
     * Polls the file every 200 ms for up to 8 s and returns the content whether or not the text
     * appeared, so failed assertions print what was seen.
     */
    private static String waitFor(File output, String text) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            String printed = Files.readString(output.toPath());
            if (printed.contains(text)) {
                return printed;
            }
            Thread.sleep(200);
        }
        return Files.readString(output.toPath());
    }

    @Test
    void floorCommandsReachTheMediaServer() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        Constants.CONFERENCE_PROVIDER = 2;
        Constants.ENABLE_INVITE_FROM_SERVER = true;
        // Example: a clock ending in 12345 gives g13x12345, so each run works on a group name
        // unlikely to be left over from an earlier run.
        String group = "g13x" + System.currentTimeMillis() % 100000;
        clean(group, "13001", "13002");
        db.update("delete from channels where uuid in ('uuid-13002', 'uuid-13001')");
        // Puts the listener 13002 in the conference as channel uuid-13002, the uuid the luarun
        // command is expected to name.
        db.update("insert into channels (uuid, cid_num, initial_cid_num, application, application_data, dest)"
                + " values ('uuid-13002', '13002', ?, 'conference', ?, ?)", group, group + "@default", group);
        File output = File.createTempFile("event-socket", ".log");
        // Listens on 18021, where the assertions below expect SIPServer's commands to arrive; the
        // lines it received appear prefixed with "<<".
        Process mediaServer = new ProcessBuilder("java", "stubs/freeswitch/EventSocketStandIn.java", "18021")
                .redirectErrorStream(true).redirectOutput(output).start();
        try {
            String started = waitFor(output, "listening");
            assertTrue(started.contains("listening"), started);
            try (Client speaker = joined("13001", group); Client listener = joined("13002", group)) {
                speaker.send(ptt("floor-request", "13001", group));
                assertNotNull(speaker.receiveJson("floor-granted"));
                String printed = waitFor(output, "luarun");
                assertTrue(printed.contains("<< bgapi originate"), printed);
                assertTrue(printed.contains("&conference(" + group + "@"), printed);
                assertTrue(printed.contains(
                        "<< bgapi luarun renegotiatemedia_without_invite.lua uuid-13002 13001-13001 no " + group), printed);
                // These are synchronous list round trips through SIPServer, and 13002 is found by
                // caller id number.
                Map<String, Integer> members = Constants.sipServer.get().getConferenceMembers(group);
                assertEquals(2, members.size());
                assertTrue(Constants.sipServer.get().isHavingActiveCall(group, "13002"));
                // Sent asynchronously with a non-ASCII caller name, so the test waits for the dial
                // string in the output before counting members again.
                Constants.sipServer.get().executeCommandAsync("", "bgapi", "originate {origination_caller_id_name=Jürgen"
                        + "_Müller}user/13003@ppdr.test &conference(" + group + "@default)");
                waitFor(output, "user/13003");
                assertEquals(3, Constants.sipServer.get().getConferenceMembers(group).size());

                Constants.callStatusService.get().dropConferenceChannelIfExists("13002");
                assertTrue(waitFor(output, "uuid_kill uuid-13002").contains("<< bgapi uuid_kill uuid-13002"));

                // Waiting for exit ensures the release below runs with no event socket. The async
                // commands then fail and are only logged, so the floor is still answered.
                mediaServer.destroy();
                mediaServer.waitFor();
                speaker.send(ptt("floor-release", "13001", group));
                assertNotNull(speaker.receiveJson("floor-release-ack"));
                assertNotNull(listener.receiveJson("floor-idle"));
            }
        } finally {
            // Repeated here so the process is also stopped when an assertion fails before the
            // earlier destroy.
            mediaServer.destroy();
            Constants.CONFERENCE_PROVIDER = 4;
            clean(group);
            Constants.ENABLE_INVITE_FROM_SERVER = false;
            db.update("delete from channels where uuid = 'uuid-13002'");
        }
    }
}
