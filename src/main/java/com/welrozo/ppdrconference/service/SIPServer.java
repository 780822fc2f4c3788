/*
 * Sends text commands to the media server over its event socket, and passes the SIP stack's call
 * events on to ConferenceService. Each command opens its own TCP connection, reads the server's
 * greeting, authenticates, sends one command line and reads one reply. Fire-and-forget commands
 * run on a two-thread pool. Member lookups run on the caller's thread and parse the
 * semicolon-separated lines of the conference list reply. On the call side, every state or media
 * callback first makes sure ConferenceService has started the call once (isStarted), then reports
 * the state, answering at most once (isConfirmed).
 */
package com.welrozo.ppdrconference.service;

import com.welrozo.ppdrconference.helper.Constants;
import com.welrozo.ppdrconference.interfaces.PPDRAppObserver;
import com.welrozo.ppdrconference.sip.PPDRAccount;
import com.welrozo.ppdrconference.sip.SIPBuddy;
import com.welrozo.ppdrconference.sip.SIPCall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * SIPServer: commands to the media server (FreeSWITCH) over its event socket, and the observer that
 * carries the local SIP conference server's call events to the ConferenceService
 */
@Service
public class SIPServer implements PPDRAppObserver {

    private static final Logger logger = LogManager.getLogger(SIPServer.class);
    /**
     * Used as both the connect timeout and the read timeout, so a silent server makes each
     * blocking read fail with an IOException after 5000 ms.
     */
    private static final int TIMEOUT_MILLIS = 5000;
    /**
     * With two threads, at most two async commands talk to the media server at once; later ones
     * wait in the pool's queue in submission order.
     */
    private final ExecutorService commandPool = Executors.newFixedThreadPool(2);

    /**
     * Host, port and password come from Spring properties, falling back to a local default when a
     * property is absent.
     */
    @Value("${media-server.esl.host:127.0.0.1}")
    private String eslHost;

    @Value("${media-server.esl.port:8021}")
    private int eslPort;

    @Value("${media-server.esl.password:ClueCon}")
    private String eslPassword;

    @PostConstruct
    public void init() {
        // Publishes this bean in the static holder so other code, the tests included, can reach it
        // through Constants.sipServer.get().
        Constants.sipServer.set(this);
    }

    @PreDestroy
    public void destroy() {
        // shutdown() refuses new commands, but commands already queued still run; it does not wait
        // for them to finish.
        commandPool.shutdown();
    }

    /**
     * Sends a command to the media server without waiting: "bgapi" or "api" with its arguments, or an api
     * command such as "conference" with the rest of its line
     */
    public void executeCommandAsync(String correlationId, String command, String arguments) {
        // Example: command "conference" with arguments " g6 mute 7" becomes "api conference g6
        // mute 7", and command "bgapi" with "originate ..." stays "bgapi originate ...". Because
        // arguments are trimmed, leading spaces from callers disappear, and null arguments throw
        // here on the caller's thread.
        String line = ("bgapi".equals(command) || "api".equals(command) ? command : "api " + command)
                + " " + arguments.trim();
        // The reply or the IOException is only logged under the correlation id, so the caller
        // never learns whether the command succeeded.
        commandPool.submit(() -> {
            try {
                String reply = execute(line);
                logger.info("CorrelationId={} Command={} Reply={}", correlationId, line, reply.trim());
            } catch (IOException e) {
                logger.error("CorrelationId={} Command={} Media server not reachable: {}", correlationId, line,
                        e.getMessage());
            }
        });
    }

    /**
     * Channel uuid to conference member id, from the conference's member list
     */
    public Map<String, Integer> getConferenceMembers(String groupId) {
        // Uses field 2 (uuid) as the key and field 0 (member id) as the value. A repeated uuid
        // keeps the last line's id. An empty conference or an unreachable server gives an empty
        // map.
        Map<String, Integer> members = new HashMap<>();
        for (String[] member : listMembers(groupId)) {
            members.put(member[2], Integer.parseInt(member[0]));
        }
        return members;
    }

    /**
     * Makes one synchronous list round trip. It also returns false when the media server cannot be
     * reached, because listMembers then returns no lines.
     */
    public boolean isHavingActiveCall(String groupId, String participantId) {
        return findMember(groupId, participantId) != null;
    }

    public void sfuMute(String groupId, String participantId) {
        memberCommand(groupId, participantId, "mute");
    }

    public void sfuUnMute(String groupId, String participantId) {
        memberCommand(groupId, participantId, "unmute");
    }

    private void memberCommand(String groupId, String participantId, String action) {
        // The member id comes from a fresh synchronous list, and the mute or unmute itself is then
        // sent asynchronously.
        Integer memberId = findMember(groupId, participantId);
        if (memberId == null) {
            logger.warn("EventId={} GroupId={} ParticipantId={} Action={}", Constants.EVENT.PARTICIPANT_NOT_IN_CALL,
                    groupId, participantId, action);
            return;
        }
        executeCommandAsync("", "conference", " " + groupId + " " + action + " " + memberId);
    }

    /**
     * The member of a participant: its caller id number, or the user its channel was dialled to
     */
    private Integer findMember(String groupId, String participantId) {
        for (String[] member : listMembers(groupId)) {
            if (member[4].equals(participantId) || member[1].matches(".*/" + Pattern.quote(participantId) + "(@.*)?")) {
                return Integer.parseInt(member[0]);
            }
        }
        return null;
    }

    /**
     * Lines of "conference [group] list": id;dial string;uuid;caller id name;caller id number;flags;...
     */
    private List<String[]> listMembers(String groupId) {
        List<String[]> members = new ArrayList<>();
        try {
            // Keeps only lines with at least five fields and an all-digit first field. Header
            // lines, blank lines and error text are dropped, so a failed list yields no members
            // rather than an exception.
            for (String line : execute("api conference " + groupId + " list").split("\n")) {
                String[] fields = line.trim().split(";");
                if (fields.length >= 5 && fields[0].matches("\\d+")) {
                    members.add(fields);
                }
            }
        } catch (IOException e) {
            logger.error("GroupId={} Unable to read conference members: {}", groupId, e.getMessage());
        }
        return members;
    }

    /**
     * One command over the event socket: authenticate, send, read the reply (its body where there is one)
     */
    private String execute(String command) throws IOException {
        // The connection is never reused; try-with-resources closes it after the reply, so every
        // command pays for a new connect and authentication.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(eslHost, eslPort), TIMEOUT_MILLIS);
            socket.setSoTimeout(TIMEOUT_MILLIS);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // Consumes the greeting the server sends on connect. Without this read, the greeting
            // would be taken as the reply to auth.
            readReply(reader);
            writer.write("auth " + eslPassword + "\n\n");
            writer.flush();
            String authReply = readReply(reader);
            // An auth reply carries no body, so readReply returns its header text, which is
            // searched for "+OK".
            if (!authReply.contains("+OK")) {
                throw new IOException("Authentication refused: " + authReply.trim());
            }
            writer.write(command + "\n\n");
            writer.flush();
            return readReply(reader);
        }
    }

    /**
     * Reads header lines up to the blank line, remembering Content-Length. It returns the header
     * text when there is no body, otherwise exactly the body, so callers never see headers and
     * body together.
     */
    private String readReply(BufferedReader reader) throws IOException {
        StringBuilder headers = new StringBuilder();
        int contentLength = 0;
        String line;
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            headers.append(line).append('\n');
            if (line.startsWith("Content-Length:")) {
                // When Content-Length appears more than once, the last value wins. A non-numeric
                // value throws NumberFormatException rather than IOException.
                contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
            }
        }
        // A stream that ends before the blank line means the server hung up mid-reply.
        if (line == null) {
            throw new IOException("Connection closed by the media server");
        }
        if (contentLength == 0) {
            return headers.toString();
        }
        StringBuilder body = new StringBuilder();
        int read = 0;
        // Example: Content-Length 3 with body "Jü" counts J as 1 and ü (0xFC) as 2, so the loop
        // stops after exactly those two chars. If the stream ends early, the partial body is
        // returned.
        while (read < contentLength) {
            int c = reader.read();
            if (c < 0) {
                break;
            }
            body.append((char) c);
            // Content-Length counts the bytes of the UTF-8 body: 1 to 3 for a char, 2 for each half of a pair
            read += c < 0x80 ? 1 : c < 0x800 || Character.isSurrogate((char) c) ? 2 : 3;
        }
        return body.toString();
    }

    /**
     * Registration, incoming-call, buddy and network events are only logged; ConferenceService
     * hears about calls only through the state and media callbacks.
     */
    @Override
    public void notifyRegState(int code, String reason, long expiration) {
        logger.info("Registration state {} {} expires {}", code, reason, expiration);
    }

    @Override
    public void notifyIncomingCall(SIPCall call) {
        logger.info("Incoming call {}", call);
    }

    @Override
    public void notifyCallState(SIPCall call) {
        try {
            CallInfo info = call.getInfo();
            ConferenceService conferenceService = Constants.conferenceService.get();
            // On disconnect the call leaves PPDRAccount.calls. The channel is disconnected only if
            // startCall ran for it, so a call that never started is not reported.
            if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                PPDRAccount.calls.remove(call);
                if (call.isStarted) {
                    conferenceService.disconnectChannel(info.getId());
                }
                return;
            }
            // Started before answerCall or updateCallState, so ConferenceService always knows the
            // call before its first state report.
            startCallIfNew(call, info);
            // Only the first CONFIRMED state answers the call; any repeated CONFIRMED and every
            // other state go to updateCallState.
            if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && !call.isConfirmed) {
                call.isConfirmed = true;
                conferenceService.answerCall(info.getId(), info.getState());
            } else {
                conferenceService.updateCallState(info.getId(), info.getState());
            }
        } catch (Exception e) {
            // Any exception is logged here and not passed back to the caller of notifyCallState.
            logger.error("Error in handling call state", e);
        }
    }

    @Override
    public void notifyCallMediaState(SIPCall call) {
        try {
            CallInfo info = call.getInfo();
            // Media may be reported before any state change, so this path can be the one that
            // starts the call.
            startCallIfNew(call, info);
            Constants.conferenceService.get().updateAudioMedia(info.getId(), call.getAudioMedia(-1),
                    call.isConfirmed);
        } catch (Exception e) {
            logger.error("Error in handling call media", e);
        }
    }

    /**
     * The call's id is its channel slot, the dialled number its group
     */
    private void startCallIfNew(SIPCall call, CallInfo info) {
        // The flag is set before startCall runs, so a startCall that throws is not retried on the
        // next callback.
        if (!call.isStarted) {
            call.isStarted = true;
            Constants.conferenceService.get().startCall(call, SIPCall.userOf(info.getLocalUri()), info.getId(),
                    info.getCallIdString(), "audio", "incoming", SIPCall.userOf(info.getRemoteUri()),
                    info.getRemoteUri(), false, info.getState(), call.getIsDispatcher());
        }
    }

    @Override
    public void notifyBuddyState(SIPBuddy buddy) {
        logger.info("Buddy {} state changed", buddy.cfg.getUri());
    }

    @Override
    public void notifyChangeNetwork() {
        logger.info("Network changed");
    }
}
