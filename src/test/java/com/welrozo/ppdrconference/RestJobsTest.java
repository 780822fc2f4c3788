package com.welrozo.ppdrconference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.welrozo.ppdrconference.helper.Constants;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * J7 to J11 over REST, then their refusals
 */
class RestJobsTest extends ServerTestSupport {

    private static String column(String column, String group) {
        return db.queryForObject("select " + column + " from mcx_conference where conference_no = ?", String.class,
                group);
    }

    private static void waitUntil(String expected, String column, String group) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!java.util.Objects.equals(expected, column(column, group)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(expected, column(column, group));
    }

    @Test
    void floorApi() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g7", "7101", "7102");
        clean("g7b");
        try (Client first = joined("7101", "g7"); Client second = joined("7102", "g7")) {
            assertTrue(http("GET", "/api/v2/floor/conferenceList", null).body().contains("\"conferenceNo\":\"g7\""));
            assertTrue(http("GET", "/api/v2/floor/conferenceStatus/g7", null).body().contains("\"conferenceNo\":\"g7\""));
            String members = http("GET", "/api/v2/floor/participantList/g7", null).body();
            assertTrue(members.contains("7101") && members.contains("7102"), members);

            assertEquals(200, http("POST", "/api/v2/floor/request/g7/7101", null).statusCode());
            waitUntil("7101", "control_with", "g7");
            assertNotNull(second.receiveJson("floor-taken"));
            assertEquals(200, http("POST", "/api/v2/floor/release/g7/7101", null).statusCode());
            waitUntil(null, "control_with", "g7");
            assertNotNull(second.receiveJson("floor-idle"));

            http("POST", "/api/v2/floor/request-video/g7/7102", null);
            waitUntil("7102", "control_with", "g7");
            assertEquals("video", column("access_type", "g7"));
            http("POST", "/api/v2/floor/release/g7/7102", null);
            waitUntil(null, "control_with", "g7");

            db.update("update mcx_participant set connected_ip_address = '192.0.2.71', keep_alive_epoch = 1"
                    + " where participant_no = '7101'");
            assertEquals(200, httpFrom("192.0.2.71", "/api/v2/floor/requestPTT").statusCode());
            waitUntil("7101", "control_with", "g7");
            assertEquals(200, httpFrom("192.0.2.71", "/api/v2/floor/releasePTT").statusCode());
            waitUntil(null, "control_with", "g7");

            assertEquals(200, http("POST", "/api/v2/floor/shift/g7b/7102/0", null).statusCode());
            long end = System.currentTimeMillis() + 5000;
            while (!"g7b".equals(participantGroup("7102")) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertEquals("g7b", participantGroup("7102"));
            assertEquals(200, http("POST", "/api/v2/floor/join/g7/7102/0", null).statusCode());
        }
    }

    private static String participantGroup(String participant) {
        List<String> groups = db.queryForList("select join_conference from mcx_participant where participant_no = ?",
                String.class, participant);
        return groups.isEmpty() ? "(none)" : groups.get(0);
    }

    private static HttpResponse<String> httpFrom(String ip, String path) throws Exception {
        java.net.http.HttpRequest request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(BASE_URL + path))
                .header("Authorization", "Bearer " + AuthenticationTest.token("console", 60000))
                .header("X-ORIG-IP", ip).POST(java.net.http.HttpRequest.BodyPublishers.noBody()).build();
        return java.net.http.HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void videoStreamControl() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g8", "8101", "8102", "8103");
        clean("g8b");
        db.update("insert into mcx_conference (conference_no) values ('g8b')");
        db.update("delete from mcx_floor_control_history where conference_no = 'g8'");
        db.update("insert into pbx.extensions (extension, h264) values ('8101', true), ('8102', true), ('8103', false)");
        try (Client first = joined("8101", "g8"); Client second = joined("8102", "g8");
             Client third = joined("8103", "g8")) {
            assertEquals(200, http("POST", "/api/v2/floor/request-video-stream/g8/8101", null).statusCode());
            assertEquals("8101", column("video_stream_control_with", "g8"));
            HttpResponse<String> otherGroup = http("POST", "/api/v2/floor/request-video-stream/g8b/8102", null);
            assertTrue(otherGroup.body().contains("already active by 8101"), otherGroup.body());
            assertEquals("8101", column("video_stream_control_with", "g8"));
            HttpResponse<String> busy = http("POST", "/api/v2/floor/request-video-stream/g8/8102", null);
            assertEquals(400, busy.statusCode());
            assertTrue(busy.body().contains("already active by 8101"));
            HttpResponse<String> noVideo = http("POST", "/api/v2/floor/request-video-stream/g8/8103", null);
            assertEquals(400, noVideo.statusCode());
            assertTrue(noVideo.body().contains("not allowed"));
            assertEquals(400, http("POST", "/api/v2/floor/close-video-stream/g8/8102", null).statusCode());
            assertEquals(200, http("POST", "/api/v2/floor/close-video-stream/g8/8101", null).statusCode());
            assertEquals("", column("video_stream_control_with", "g8"));
            assertEquals(200, http("POST", "/api/v2/floor/request-video-stream/g8/8101", null).statusCode());

            String started = "{\"conferenceNo\":\"g8\",\"streamId\":\"cam-1\",\"status\":\"Started\",\"videoStreamBy\":\"8101\"}";
            assertEquals(200, http("POST", "/api/v2/broadcast/updateGroupStreamStatus", started).statusCode());
            assertEquals("Started", column("video_stream_status", "g8"));
            assertEquals("cam-1", column("video_stream_id", "g8"));
            assertEquals("8101", column("video_stream_by", "g8"));
            assertTrue(Long.parseLong(column("video_stream_epoch", "g8")) > 0);
            assertEquals(200, http("POST", "/api/v2/broadcast/updateGroupStreamStatus",
                    started.replace("Started", "Stopped")).statusCode());
            assertEquals("", column("video_stream_status", "g8"));
            assertEquals(1, db.queryForObject("select count(*) from mcx_floor_control_history where conference_no = 'g8'"
                    + " and stream_type = 'video'", Integer.class));
            assertEquals("", column("video_stream_control_with", "g8"));
        }
    }

    @Test
    void dynamicConference() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        Constants.CONFERENCE_PROVIDER = 1;
        clean("g9", "9101");
        clean("g9b");
        try (Client member = joined("9101", "g9"); Client other = joined("9102", "g9b")) {
            HttpResponse<String> connected = http("POST", "/api/v2/conference/connect",
                    "{\"participantNo\":\"9101\",\"conferenceNo\":\"g9b\"}");
            assertEquals(200, connected.statusCode());
            assertTrue(connected.body().contains("CONNECTING"));
            assertEquals("g9b", participantGroup("9101"));
            assertNotNull(member.receiveJson("conference-connect"));
            Constants.rtcpServerService.get().sendNotificationToUserToJoinConference("c9", "session-9", "9101");
            Constants.rtcpServerService.get().sendNotificationToUserToJoinConference("c9", "session-9", "9101");
            assertNotNull(member.receiveJson("conference-connect"));
            assertNull(member.receive(1500, bytes -> new String(bytes).contains("conference-connect")));

            HttpResponse<String> bulk = http("POST", "/api/v2/conference/connect-bulk",
                    "[{\"participantNo\":\"9101\",\"conferenceNo\":\"g9\"},{\"participantNo\":\"9999\",\"conferenceNo\":\"g9\"}]");
            assertTrue(bulk.body().contains("CONNECTING") && bulk.body().contains("FAILED"), bulk.body());

            assertEquals(200, http("DELETE", "/api/v2/conference/disconnect/9101/g9", null).statusCode());
            assertNull(participantGroup("9101"));
        } finally {
            Constants.CONFERENCE_PROVIDER = 4;
        }
    }

    @Test
    void broadcasts() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        clean("g10", "10101", "10102");
        try (Client first = joined("10101", "g10"); Client second = joined("10102", "g10")) {
            assertEquals(200, http("POST", "/api/v2/broadcast/send", "{\"recipients\":[\"10101\",\"10102\",\"10999\"],"
                    + "\"broadcastSourceNumber\":\"900\",\"broadcastType\":\"voice\",\"broadcastDialNumber\":\"g10\","
                    + "\"broadcastUUID\":\"b-1\",\"messageFile\":\"alert.wav\"}").statusCode());
            assertNotNull(first.receiveJson("broadcast-voice-message"));
            assertNotNull(second.receiveJson("broadcast-voice-message"));
            assertEquals(200, http("POST", "/api/v2/broadcast/sendTextMessage", "{\"recipients\":[\"10101\",\"10102\"],"
                    + "\"messageSentBy\":\"900\",\"messageType\":\"text\",\"message\":\"evacuate\"}").statusCode());
            assertTrue(first.receiveJson("broadcast-text-message").contains("evacuate"));
            assertTrue(second.receiveJson("broadcast-text-message").contains("evacuate"));
        }
    }

    @Test
    void floorHistoryAndRecording() throws Exception {
        Constants.ENABLE_MCX_SIGNALING = false;
        Constants.DISCONNECT_DURATION = 2;
        String group = "g11x" + System.currentTimeMillis() % 100000;
        clean(group, "11101");
        List<String> recordingCalls = new CopyOnWriteArrayList<>();
        HttpServer recordingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        recordingServer.createContext("/", exchange -> {
            recordingCalls.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        recordingServer.start();
        Constants.RECORDING_SERVER_URL_STRING = "http://127.0.0.1:" + recordingServer.getAddress().getPort();
        try (Client speaker = joined("11101", group)) {
            speaker.send(ptt("floor-request", "11101", group));
            assertNotNull(speaker.receiveJson("floor-granted"));
            speaker.send(ptt("floor-release", "11101", group));
            assertNotNull(speaker.receiveJson("floor-release-ack"));
            long end = System.currentTimeMillis() + 10000;
            List<String> sessions = List.of();
            while (sessions.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                sessions = db.queryForList("select session_id from mcx_floor_control_history"
                        + " where conference_no = ? and participant_no = '11101'", String.class, group);
            }
            assertEquals(1, sessions.size());
            String session = sessions.get(0);
            Thread.sleep(500);
            assertTrue(recordingCalls.contains("/start?streamId=" + session), recordingCalls.toString());
            assertTrue(recordingCalls.contains("/stop/" + session), recordingCalls.toString());
            assertTrue(http("GET", "/api/v2/floor-control-history/list", null).body().contains(session));
        } finally {
            Constants.RECORDING_SERVER_URL_STRING = "";
            clean(group);
            Constants.DISCONNECT_DURATION = 5;
            recordingServer.stop(0);
        }
    }

    @Test
    void refusals() throws Exception {
        HttpResponse<String> unknownIp = httpFrom("192.0.2.99", "/api/v2/floor/requestPTT");
        assertEquals(400, unknownIp.statusCode());
        assertTrue(unknownIp.body().contains("Unable to find participant for IP : 192.0.2.99"));
        assertEquals(400, httpFrom("192.0.2.99", "/api/v2/floor/releasePTT").statusCode());

        clean("g9c", "9201");
        try (Client member = joined("9201", "g9c")) {
            for (String body : new String[] {"{\"participantNo\":\"9999\",\"conferenceNo\":\"g9c\"}",
                    "{\"participantNo\":\"9201\",\"conferenceNo\":\"no-such-group\"}",
                    "{\"participantNo\":\"\",\"conferenceNo\":\"g9c\"}"}) {
                HttpResponse<String> failed = http("POST", "/api/v2/conference/connect", body);
                assertEquals(400, failed.statusCode(), body);
                assertTrue(failed.body().contains("FAILED"), body);
            }
        }
        assertEquals(400, http("DELETE", "/api/v2/conference/disconnect/9999/g9c", null).statusCode());
    }
}
