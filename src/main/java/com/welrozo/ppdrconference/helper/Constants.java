/*
 * Holds process-wide settings, shared service handles and fixed code tables as static members of a
 * class that cannot be instantiated. The settings are public and non-final, so whatever loads
 * configuration overwrites them in place and other classes read the current value directly. The
 * service slots are AtomicReference or ConcurrentHashMap objects, so they give thread-safe get and
 * set once some code stores the instances. The nested holder classes and enums give names to
 * integer and string codes, and the MESSAGE patterns fix the order of fields in structured
 * messages.
 */
package com.welrozo.ppdrconference.helper;

import com.welrozo.ppdrconference.messaging.RedisMessagePublisher;
import com.welrozo.ppdrconference.messaging.RedisMessagingService;
import com.welrozo.ppdrconference.service.CallStatusService;
import com.welrozo.ppdrconference.service.ConferenceService;
import com.welrozo.ppdrconference.service.RTCPCommunicationService;
import com.welrozo.ppdrconference.service.RTCPServerService;
import com.welrozo.ppdrconference.service.SIPServer;
import com.welrozo.ppdrconference.sip.PPDRApp;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

public class Constants {

    /**
     * List of all constants
     * Also used as default values
     */


    //Listener Configuration
    public static String LISTENER_IP = "";
    /**
     * Ports start at 0 and the IP, domain and path strings start empty; they keep those values
     * unless code assigns to these public fields.
     */
    public static int LISTENER_PORT = 0;
    public static int LISTENER_SSL_PORT = 0;
    public static int SIP_LOG_LEVEL = 0;
    /**
     * Default cap of 32, which can be replaced at runtime like the other non-final settings.
     */
    public static int MAX_CALLS = 32;

    public static String LAN_RTCP_LISTEN_IP = "";
    public static String WAN_RTCP_LISTEN_IP = "";
    public static int RTCP_LISTEN_PORT = 0;
    public static int CONFERENCE_PROVIDER = 1;
    /**
     * Flags use the Boolean wrapper rather than boolean, so assigning null is allowed, and any
     * later unboxing in a condition would then throw NullPointerException.
     */
    public static Boolean ENABLE_MUTE_CONTROL = false;

    public static Boolean ENABLE_SIMULATION = false;
    /**
     * Default of 16, boxed as Integer like the Boolean flags, so the same null unboxing rule
     * applies.
     */
    public static Integer CONFERENCE_THREADS = 16;

    //Media Mux Server Configuration
    public static String MEDIA_MUX_SERVER_IP = "192.168.4.34";
    /**
     * Unlike LISTENER_PORT, this port is a String, so code that needs a number must parse it, and
     * a non-numeric configured value would fail only at that parse.
     */
    public static String MEDIA_MUX_SERVER_PORT = "9410";
    /**
     * Comma-separated list; splitting the default on commas gives two entries, OPUS then PCMU.
     */
    public static String MEDIA_MUX_SERVER_CODEC = "OPUS,PCMU";
    public static String MEDIA_MUX_SERVER_PROFILE = "internal";
    public static String MEDIA_MUX_SERVER_CONFERENCE_PROFILE = "default";
    public static String MEDIA_MUX_SERVER_TRANSPORT = "TLS";

    public static Boolean ENABLE_LOCALHOST = false;

    //Domain
    public static String DOMAIN = "";
    public static Boolean DISCONNECT_WHEN_IDLE = false;
    public static String DIAL_STRING = "";


    public static String CLUSTER_KEY = "";

    /**
     * Null until assigned and held in plain fields, unlike the atomic holders below, so callers
     * must check for null before use.
     */
    public static RedisMessagingService messagingService = null;
    public static RedisMessagePublisher redisMessagePublisher = null;
    /**
     * True by default, unlike every other Boolean feature flag here, all of which default to
     * false.
     */
    public static Boolean ENABLE_REDIS_PUB_SUB = true;

    //PPDR Application
    public static AtomicReference<PPDRApp> ppdrApp = new AtomicReference<>();
    /**
     * Concurrent String-to-String map, empty at start; ConcurrentHashMap rejects null keys and
     * null values with NullPointerException.
     */
    public static ConcurrentMap<String, String> NODE_IP_LIST = new ConcurrentHashMap<>();
    public static AtomicReference<ConferenceService> conferenceService = new AtomicReference<>();
    public static AtomicReference<RTCPServerService> rtcpServerService = new AtomicReference<>();
    public static AtomicReference<RTCPCommunicationService> rtcpCommunicationService = new AtomicReference<>();
    public static AtomicReference<CallStatusService> callStatusService = new AtomicReference<>();
    public static AtomicReference<SIPServer> sipServer = new AtomicReference<>();

    /**
     * The defaults of 5, 60 and 6 are bare longs with no unit given in the code, so the unit is
     * whatever the code that reads them assumes.
     */
    public static long DISCONNECT_DURATION = 5;

    public static long MAX_PTT_DURATION = 60;
    public static long MAX_WAIT_HEALTH_PACKET = 6;
    public static Boolean ENFORCE_HEALTH_PACKET_TIMER = false;

    public static Boolean ENABLE_MCX_SIGNALING = false;

    public static Boolean ENABLE_INVITE_FROM_SERVER = false;

    public static String PPDR_SESSION_CONTROL_FILE = "";

    /**
     * Each status carries an explicit integer that currently equals its ordinal, from 0 for OK up
     * to 14 for BAD_INPUT_DATA; getValue returns the stored number, so reordering the constants
     * would change ordinal() but not getValue().
     */
    public enum NodeStatus {
        OK(0),
        WARNING(1),
        ERROR(2),
        CRITICAL(3),
        NA(4),

        BAD_CREDENTIAL(5),
        UNKNOWN_ERROR(6),
        RECORDS_NOT_FOUND(7),
        ACCOUNT_NOT_ENABLED(8),
        ACCOUNT_EXPIRED(9),
        CREDENTIAL_EXPIRED(10),
        ACCOUNT_BLOCKED(11),
        TOO_MANY_DAYS(12),
        TOO_MANY_FAILED_ATTEMPTS(13),
        BAD_INPUT_DATA(14);

        private int value;


        NodeStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Four-character type tags; the MCX_MCPT, MCX_MCPC, MCX_MCV0, MCX_MCV1 and MCX_MCV2 classes
     * below are named after the tags and hold integer codes for them.
     */
    public static class MCX_PACKET_TYPE {
        public final static String mcpt = "MCPT";
        public final static String mcpc = "MCPC";
        public final static String mcmc = "MCMC";
        public final static String mcnc = "MCNC";
        public final static String mcsc = "MCSC";

        public final static String aliv = "ALIV";

        public final static String mcv0 = "MCV0";
        public final static String mcv1 = "MCV1";
        public final static String mcv2 = "MCV2";

        /**
         * The private constructor keeps this holder, like every nested holder class here, from
         * being instantiated, so its members are reached only statically.
         */
        private MCX_PACKET_TYPE() {
        }
    }

    /**
     * The codes skip 7 and 11 to 14, so they do not form a contiguous range: a received 7 or 12
     * matches no name here, and a test like value <= floorAck would also accept 7.
     */
    public static class MCX_MCPT {
        public final static int floorRequest = 0;
        public final static int floorGranted = 1;
        public final static int floorTaken = 2;
        public final static int floorDeny = 3;
        public final static int floorRelease = 4;
        public final static int floorIdle = 5;
        public final static int floorRevoke = 6;
        public final static int floorQueuePositionRequest = 8;
        public final static int floorQueuePositionInfo = 9;
        public final static int floorAck = 10;

        /**
         * 15 sits apart from the 0 to 10 block, so range checks on that block leave it out.
         */
        public final static int floorReleaseMultiTalker = 15;

        private MCX_MCPT() {

        }
    }

    /**
     * Values restart at 0 in each holder class, so 0 is conferenceConnect here but floorRequest in
     * MCX_MCPT; an integer alone does not say which set it comes from.
     */
    public static class MCX_MCPC {
        public final static int conferenceConnect = 0;
        public final static int conferenceDisconnect = 1;
        public final static int conferenceAck = 2;
        public final static int broadcastConnect = 3;
        public final static int broadcastTextMessage = 4;

        private MCX_MCPC() {

        }
    }

    /**
     * Skips 1: release is 2, so a value of 1 matches none of these names.
     */
    public static class MCX_MCV0 {
        public final static int transmissionRequest = 0;
        public final static int transmissionRelease = 2;
        public final static int transmissionQueuePositionRequest = 3;
        public final static int transmissionReceiveMediaRequest = 4;

        private MCX_MCV0() {
        }
    }

    /**
     * Eight contiguous codes from 0 to 7 with no gaps, unlike MCX_MCV0.
     */
    public static class MCX_MCV1 {
        public final static int transmissionGranted = 0;
        public final static int transmissionRejected = 1;
        public final static int transmissionArbitrationTaken = 2;
        public final static int transmissionArbitrationReleased = 3;
        public final static int transmissionArbitrationRevoked = 4;
        public final static int transmissionQueuePositionInfo = 5;
        public final static int transmissionMediaTransmissionNotification = 6;
        public final static int transmissionReceiveMediaResponse = 7;

        private MCX_MCV1() {
        }

    }

    /**
     * Contiguous codes from 0 to 4.
     */
    public static class MCX_MCV2 {
        public final static int transmissionEndRequest = 0;
        public final static int transmissionEndResponse = 1;
        public final static int transmissionMediaReceptionEndRequest = 2;
        public final static int transmissionMediaReceptionEndResponse = 3;
        public final static int transmissionControlAck = 4;

        private MCX_MCV2() {

        }

    }


    /**
     * These are plain int codes rather than an enum, so any int compiles where they are expected,
     * and an unlisted value such as 5 is not rejected by the type system.
     */
    public static class PTT_GROUP_EVENT {
        public static final int PTT_GROUP_EVENT_MUTE = 0;
        public static final int PTT_GROUP_EVENT_UNMUTE = 1;
        public static final int PTT_GROUP_EVENT_JOIN = 2;
        public static final int PTT_GROUP_EVENT_SYNC = 3;
        public static final int PTT_GROUP_EVENT_IHF = 4; //Means I Have Floor


        private PTT_GROUP_EVENT() {

        }
    }

    /**
     * The states are numbered 0 to 5; ordering by number puts MESSAGE_SENT after LEFT, so a test
     * like state >= LEFT also matches MESSAGE_SENT.
     */
    public static class PARTICIPANT_STATE {
        public static final int IDLE = 0;
        public static final int JOINING = 1;
        public static final int JOINED = 2;
        public static final int LEAVING = 3;
        public static final int LEFT = 4;
        public static final int MESSAGE_SENT = 5;

        private PARTICIPANT_STATE() {

        }
    }

    /**
     * Four interface codes from 0 to 3, with no value for unknown, so an uninitialised int field,
     * which Java sets to 0, reads as LAN.
     */
    public static class CONNECTION_INTERFACE {
        public static final int LAN = 0;
        public static final int WAN = 1;
        public static final int HTTP = 2;

        public static final int ANALOGUE = 3;


        private CONNECTION_INTERFACE() {

        }
    }

    //CORRELATION_ID
    public static final String CORRELATION_ID = "correlationId";

    public static String RECORDING_SERVER_URL_STRING = "";

    /**
     * No explicit values are given, so code that stores or sends ordinal() depends on the declared
     * order, and inserting a constant in the middle renumbers every one after it; name() stays
     * stable across such an insertion.
     */
    public enum ERROR {

        UNABLE_TO_FETCH_CONFERENCE_STATUS,
        UNABLE_TO_FETCH_CONFERENCE,
        UNABLE_TO_FETCH_PARTICIPANT,
        UNABLE_TO_FETCH_CHANNEL,

        UNABLE_TO_FETCH_DISPATCHER_CHANNEL,
        UNABLE_TO_FETCH_MISSING_PARTICIPANTS
    }


    /**
     * The same ordinal rule as ERROR applies; the grouping comments are only for reading, and
     * constants declared after the grouped sections, such as CALL_START_TRANSMIT_MEDIA, behave no
     * differently for sitting outside a group.
     */
    public enum EVENT {
        //Application Start Events
        APP_SERVER_STARTING,
        APP_SERVER_CONFIG,

        //Request Events
        REQUEST_RECEIVED,
        APPLICATION_DECODED,
        PROCESSING_AUDIO_FLOOR_REQUEST,
        REQUEST_FOR_AUDIO_FLOOR_RELEASE,
        REQUEST_FOR_JOIN_SESSION,
        REQUEST_FOR_HEARTBEAT,
        REQUEST_FOR_VIDEO_FLOOR_ACCESS,
        REQUEST_FOR_VIDEO_FLOOR_RELEASE,

        //API Routes
        API_CALL_STATUS_CHECK,
        API_FETCH_CONFERENCE_LIST,
        API_CONFERENCE_STATUS,
        API_PARTICIPANT_LIST,

        API_JOIN_SESSION_REQUEST_RECEIVED,
        API_SHIFT_TO_CONFERENCE,
        API_AUDIO_FLOOR_ACCESS_REQUEST_RECEIVED,
        API_VIDEO_FLOOR_ACCESS_REQUEST_RECEIVED,
        API_AUDIO_FLOOR_ACCESS_RELEASED,
        API_REQUEST_PTT_FLOOR,
        API_RELEASE_PTT_FLOOR,
        API_BROADCAST_VOICE_MESSAGE,
        API_BROADCAST_TEXT_MESSAGE,

        //Group Events
        GROUP_INITIATED,
        GROUP_TIMER_PAUSED,
        GROUP_TIMER_EVENT,
        GROUP_EVENT_TIMEOUT,
        GROUP_NO_PARTICIPANT_SKIP_CALL_DISCONNECTION,
        GROUP_TIMEOUT_DISCONNECT_CALL,
        GROUP_ADDING_PARTICIPANT,
        GROUP_START_NEW_SESSION,
        GROUP_REMOVE_EXISTING_PARTICIPANT,
        GROUP_START_MEDIA_TRANSMISSION,
        GROUP_MEDIA_TRANSMISSION_STARTED,
        GROUP_REMOVE_PARTICIPANT,
        GROUP_EVENT_CHECK_PARTICIPANT_SESSION,
        GROUP_START_MEDIA_TRANSMISSION_SINGLE_PARTICIPANT,
        GROUP_MEDIA_TRANSMISSION_SINGLE_PARTICIPANT_STARTED,
        GROUP_STOP_MEDIA_TRANSMISSION,
        GROUP_JOIN_CONFERENCE,
        GROUP_LEAVE_CONFERENCE,

        GROUP_PARTICIPANT_SHIFTED,

        //User Events
        USER_STATE_CHANGE,
        USER_JOIN_GROUP,
        USER_INITIATE_GROUP_CALL,
        USER_LEAVE_CONFERENCE,
        USER_SEND_TEXT_MESSAGE,
        USER_JOIN_GROUP_NOTIFICATION,
        USER_FLOOR_TAKEN,
        USER_GRANT_FLOOR,
        USER_DENY_FLOOR,
        USER_FLOOR_IDLE,
        USER_RELEASE_FLOOR,
        USER_SEND_VOICE_MESSAGE,


        //Call Events
        CALL_STARTED,
        CALL_ANSWERED,
        CALL_MEDIA_UPDATE,
        CALL_RECORDING_STARTED,
        CALL_ENDED,
        CALL_WAITING_FOR_LOCK_ON_MEDIA_TRANSMISSION_START,
        CALL_LOCK_ACQUIRED_ON_MEDIA_TRANSMISSION_START,
        CALL_WAITING_FOR_LOCK_ON_MEDIA_TRANSMISSION_STOP,
        CALL_LOCK_ACQUIRED_ON_MEDIA_TRANSMISSION_STOP,
        CALL_TRANSMIT_MEDIA,
        CALL_STOP_MEDIA,
        CALL_RECORDING_STOPPED,

        //Conference Events
        CONFERENCE_START_CALL,
        CONFERENCE_UPDATE_CALL,
        CONFERENCE_ANSWER_CALL,
        CONFERENCE_UPDATE_AUDIO_MEDIA,
        CONFERENCE_DISCONNECT_CALL,
        CONFERENCE_DTMF_JOIN_CONFERENCE,
        CONFERENCE_DTMF_REQUEST_PTT,
        CONFERENCE_DTMF_RELEASE_PTT,


        //Floor Events
        FLOOR_ASSIGN_REQUEST,
        FLOOR_RELEASE_REQUEST,
        FLOOR_UPDATE_CONNECTION_DETAILS,
        FLOOR_HEART_BEAT,

        //Monitor Events
        MONITOR_EVENT,
        MONITOR_ADD_PARTICIPANT,
        MONITOR_REMOVE_PARTICIPANT,

        //Processing Events
        PROCESSING_SHIFT_SESSION,
        PROCESSING_VIDEO_FLOOR_REQUEST,
        PROCESSING_AUDIO_FLOOR_RELEASE,
        PROCESSING_JOIN_SESSION_ANALOGUE,
        PROCESSING_JOIN_SESSION_HTTP,
        PROCESSING_INITIATE_CALL,
        PROCESSING_DISCONNECT_CALL,
        PROCESSING_BROADCAST_TEXT_MESSAGE,
        PROCESSING_BROADCAST_VOICE_MESSAGE,


        //Enqueue Events
        ENQUEUE_JOIN_SESSION,
        ENQUEUE_HEART_BEAT,
        ENQUEUE_AUDIO_FLOOR_REQUEST,
        ENQUEUE_FORCE_FLOOR_RELEASE,
        ENQUEUE_AUDIO_FLOOR_RELEASE,
        ENQUEUE_VIDEO_FLOOR_REQUEST,
        ENQUEUE_VIDEO_FLOOR_RELEASE,


        ENQUEUE_INITIATE_CALL,
        ENQUEUE_DISCONNECT_CALL,

        ENQUEUE_BROADCAST_VOICE_MESSAGE,
        ENQUEUE_BROADCAST_TEXT_MESSAGE,

        ENQUEUE_CALL_ACTIVE,
        ENQUEUE_CALL_DISCONNECTED,
        ENQUEUE_FLOOR_TAKEN_UPDATE,

        //Media control events
        MEDIA_CONTROL_UN_MUTE,
        MEDIA_CONTROL_MUTE,
        MEDIA_CONTROL_JOIN_GROUP,
        MEDIA_CONTROL_CHANGE_GROUP,
        MEDIA_CONTROL_CHECK_MEDIA_SESSION,

        //Simulation
        SIMULATION_ASSIGN_FLOOR,
        SIMULATION_RELEASE_FLOOR,
        SIMULATION_CALL_PARTICIPANT,
        SIMULATION_INITIATE_GROUP_CALL,

        USER_INIT_EVENT,
        CALL_TIMEOUT,

        MAX_PTT_DURATION,
        DISCONNECT_DURATION,

        SHIFT_CONFERENCE,
        GROUP_PARTICIPANT_SHIFT_CALL_END,

        USER_CONNECTION_INTERFACE_CHANGE,
        GROUP_TIMER_PAUSED_DISPATCHER_IN_CALL,
        GROUP_DISPATCHER_IN_CALL,
        DISPATCHER_CALL_RECEIVED,
        GROUP_EVENT_CHECK_PARTICIPANT_SESSION_DISPATCHER,

        CALL_START_TRANSMIT_MEDIA,

        CALL_STOP_TRANSMIT_MEDIA,
        ENQUEUE_FLOOR_IDLE_UPDATE,

        I_HAVE_FLOOR_RECEIVED,
        I_HAVE_FLOOR_UPDATE,
        I_HAVE_FLOOR_TIMEOUT,

        CALL_STATUS_SERVICE_STARTED,
        CALL_STATUS_SERVICE_WAITING_TO_START,
        CALL_STATUS_SERVICE_WAITING_FOR_CONFERENCE,
        CALL_STATUS_SERVICE_NO_CONFERENCE_DETAILS,
        CALL_STATUS_SERVICE_NO_CONFERENCE_OBJECT,

        FLOOR_NOT_ASSIGNED,
        GROUP_TIMER_VALIDATION,

        GROUP_TIMER_EXPIRED,
        GROUP_TIMER_EXPIRED_PTT_WAIT_DURATION,
        GROUP_TIMER_EXPIRED_MAX_CALL_DURATION,
        I_HAVE_FLOOR_SYNCED,
        I_HAVE_FLOOR_NOT_SYNCED,
        GROUP_TIMER_EXPIRED_HEARTBEAT_NOT_RECEIVED,
        GROUP_INIT_EVENT,
        GROUP_TIMER_CALL_IN_PROGRESS_NO_PARTICIPANT,
        GROUP_TIMER_DISPATCHER_IN_CALL,
        GROUP_TIMER_JOINED_THE_CALL,
        GROUP_TIMER_DISPATCHER_LEFT_THE_CALL,
        GROUP_TIMER_MAX_CALL_DURATION_IGNORED_FOR_DISPATCHER,

        PARTICIPANT_ALREADY_IN_CALL,
        PARTICIPANT_NOT_IN_CALL,

        ORIGINATE_COMMAND,
        STOP_MEDIA_TRANSMISSION_ON_SIP_SERVER,
        START_MEDIA_TRANSMISSION_ON_SIP_SERVER,
        GROUP_MISSING_PARTICIPANT,

        ENQUEUE_MISSING_PARTICIPANT_UPDATE,

        HEALTH_UPDATE_RECEIVED,
        DROP_CHANNEL_IF_EXISTS,
        DROP_CHANNEL,

        GROUP_MEDIA_UPDATE,
        API_UPDATE_GROUP_STREAM_STATUS,
        GROUP_MONITORING,

        API_ENABLE_VIDEO_STREAM_REQUEST_RECEIVED,
        PROCESSING_VIDEO_STREAM_REQUEST,
        API_CLOSE_VIDEO_STREAM_REQUEST_RECEIVED,

        PROCESSING_VIDEO_STREAM_START,
        PROCESSING_VIDEO_STREAM_STOP,
        UPDATE_VIDEO_STREAM_STATUS_REQUEST_RECEIVED,
        UPDATE_VIDEO_STREAM_STATUS_PROCESSED,
    }

    /**
     * Declared in a fixed order with no attached codes; enum constants are singletons, so ==
     * comparison works for them.
     */
    public enum CAUSE {
        PARTICIPANT_NOT_PRESENT,
        FLOOR_ASSIGNED,
        CALL_IN_PROGRESS,
        NOT_ANSWERED_OR_MEDIA_NOT_AVAILABLE,
        MEDIA_NOT_AVAILABLE,
        INVITE_FROM_SERVER_DISABLED
    }

    /**
     * Patterns whose {} placeholders are filled left to right: USER_EVENT takes three arguments
     * and GROUP_EVENT four, the fourth being the active session.
     */
    public static class MESSAGE {
        public final static String USER_EVENT = "EventId={} GroupId={} ParticipantId={}";
        public final static String GROUP_EVENT = "EventId={} GroupId={} ParticipantId={} ActiveSession={}";

        private MESSAGE() {
        }
    }

    /**
     * The private constructor blocks instantiation, and every member is static.
     */
    private Constants() {

    }

}
