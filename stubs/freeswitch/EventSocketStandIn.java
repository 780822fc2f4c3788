/*
 * Stand-in for FreeSWITCH's event socket (no registry here serves FreeSWITCH): a plain text server on
 * loopback that checks the password, prints each command it receives, answers bgapi with a job id, and
 * answers "conference <group> list" from the members it was told about: "originate ... &conference(<group>@...)"
 * adds one (caller name from origination_caller_id_name), "uuid_kill <uuid>" and "conference <group> hup all"
 * remove them. It carries no media.
 *
 * Start: java stubs/freeswitch/EventSocketStandIn.java [port] [password]      (8021 and ClueCon unless given)
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventSocketStandIn {

    private static final Pattern ORIGINATE = Pattern.compile(
            "originate \\{(.*)\\}(\\S+) &conference\\(([^@)]+)");
    private static final Map<String, List<String[]>> conferences = new ConcurrentHashMap<>();
    private static final AtomicInteger nextMemberId = new AtomicInteger(1);
    private static String password;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8021;
        password = args.length > 1 ? args[1] : "ClueCon";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Event socket stand-in listening on 127.0.0.1:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket) {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            writer.write("Content-Type: auth/request\n\n");
            writer.flush();
            boolean authenticated = false;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                while (reader.ready() && !reader.readLine().isEmpty()) {
                    // further header lines of the command are not used
                }
                System.out.println("<< " + line);
                if (line.startsWith("auth ")) {
                    authenticated = line.substring(5).equals(password);
                    reply(writer, authenticated ? "+OK accepted" : "-ERR invalid");
                } else if (!authenticated) {
                    reply(writer, "-ERR command not allowed");
                } else if (line.startsWith("bgapi ")) {
                    String jobId = UUID.randomUUID().toString();
                    // The command runs at once and its result is dropped, whereas FreeSWITCH
                    // reports a bgapi result later in a BACKGROUND_JOB event, which this stub
                    // never sends.
                    run(line.substring(6));
                    writer.write("Content-Type: command/reply\nReply-Text: +OK Job-UUID: " + jobId
                            + "\nJob-UUID: " + jobId + "\n\n");
                } else if (line.startsWith("api ")) {
                    String body = run(line.substring(4));
                    writer.write("Content-Type: api/response\nContent-Length: "
                            + body.getBytes(StandardCharsets.UTF_8).length + "\n\n" + body);
                } else if (line.equals("exit")) {
                    reply(writer, "+OK bye");
                    writer.flush();
                    return;
                } else {
                    // Commands such as event or filter end here with an error, whereas FreeSWITCH
                    // accepts them.
                    reply(writer, "-ERR command not found");
                }
                writer.flush();
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e.getMessage());
        }
    }

    private static void reply(Writer writer, String text) throws IOException {
        writer.write("Content-Type: command/reply\nReply-Text: " + text + "\n\n");
    }

    /** Carries out an api command on the members it knows and answers as the media server would */
    private static String run(String command) {
        String[] words = command.trim().split("\\s+");
        Matcher originate = ORIGINATE.matcher(command);
        if (originate.find()) {
            String uuid = variable(originate.group(1), "origination_uuid", UUID.randomUUID().toString());
            String dialString = originate.group(2);
            String user = dialString.replaceAll("^.*/", "").replaceAll("@.*$", "");
            conferences.computeIfAbsent(originate.group(3), k -> new CopyOnWriteArrayList<>())
                    .add(new String[] {String.valueOf(nextMemberId.getAndIncrement()), dialString, uuid,
                            variable(originate.group(1), "origination_caller_id_name", user), user});
            return "+OK " + uuid + "\n";
        }
        // An unknown uuid still gives +OK here, unlike FreeSWITCH, which answers -ERR No such
        // channel!.
        if (words[0].equals("uuid_kill") && words.length > 1) {
            conferences.values().forEach(members -> members.removeIf(member -> member[2].equals(words[1])));
            return "+OK\n";
        }
        if (words[0].equals("conference") && words.length > 2) {
            List<String[]> members = conferences.getOrDefault(words[1], new CopyOnWriteArrayList<>());
            if (words[2].equals("list")) {
                if (members.isEmpty()) {
                    return "-ERR Conference " + words[1] + " not found\n";
                }
                StringBuilder list = new StringBuilder();
                for (String[] member : members) {
                    list.append(String.join(";", member)).append(";hear|speak;0;0;100\n");
                }
                return list.toString();
            }
            if (words[2].equals("hup") && words.length > 3 && words[3].equals("all")) {
                conferences.remove(words[1]);
                return "OK hup all\n";
            }
            // Mute and unmute only echo back, so the listed flags keep speak, unlike FreeSWITCH,
            // where a muted member is listed without it.
            if ((words[2].equals("mute") || words[2].equals("unmute")) && words.length > 3) {
                return "OK " + words[2] + " " + words[3] + "\n";
            }
        }
        // Any other api command gives +OK here, whereas FreeSWITCH reports an unknown command as
        // an error.
        return "+OK\n";
    }

    private static String variable(String variables, String name, String otherwise) {
        for (String pair : variables.split(",")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return otherwise;
    }
}
