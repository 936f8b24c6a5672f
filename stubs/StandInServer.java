/*
 * Stand-in for the game's score server and its sync server, on loopback, for the tests and the
 * start. It is not the real server: it keeps its sessions and scores in memory and serves the rows
 * of rows.txt beside it.
 *
 * /scores takes the score client's messages (a skipped byte, the type byte, a little-endian int
 * length, then tagged values) and answers in the same form. /sync takes the sync worker's op byte,
 * token and UTF fields and answers a big-endian int (the bytes it needs) and tagged values.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

    private final HttpServer server;
    public final Map<Integer, String> tokens = new HashMap<>();
    private final Map<Integer, Integer> userIds = new HashMap<>();
    private final List<Object[]> scores = new ArrayList<>();
    /** Each message as it came in: type, then key and device, name and score, or session. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final Map<String, String[]> rows = new LinkedHashMap<>();

    public StandInServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("/rows.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    String[] row = line.split("\\|", -1);
                    rows.put(row[0], row);
                }
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", exchange -> answer(exchange, scores(read(exchange))));
        server.createContext("/sync", exchange -> answer(exchange, sync(read(exchange))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stand-in server on loopback");
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- scores

    private synchronized byte[] scores(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.readByte();
        int type = in.readByte();
        littleInt(in);
        List<String> strings = new ArrayList<>();
        List<Integer> ints = new ArrayList<>();
        while (in.available() > 0) {
            Object value = readScoreValue(in);
            if (value instanceof String) {
                strings.add((String) value);
            } else if (value instanceof Integer) {
                ints.add((Integer) value);
            }
        }
        switch (type) {
        case 0: {
            int session = tokens.size() + 1;
            String token = UUID.randomUUID().toString();
            tokens.put(session, token);
            received.add("0 " + String.join(" ", strings));
            return scoreReply(0, session, token);
        }
        case 1: // key, name, session, [player], score, check, param, 10
        case 3: // key, [name], score, [param], session, level
        case 5: { // key, [name], score, [extra], session
            int session = type == 1 ? ints.get(0) : ints.get(1);
            int score = type == 1 ? ints.get(1) : ints.get(0);
            String name = type == 1 || strings.size() > 1 ? strings.get(1) : "";
            if (!tokens.containsKey(session)) {
                return scoreReply(-1);
            }
            received.add(type + " " + name + " " + score);
            scores.add(new Object[] { name, score });
            scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
            List<Object> table = new ArrayList<>();
            int count = Math.min(10, scores.size());
            table.add(0);
            table.add(count);
            for (int i = 0; i < count; i++) {
                table.add(i + 1);
                table.add(scores.get(i)[0]);
                table.add(scores.get(i)[1]);
            }
            return scoreReply(1, (Object) table.toArray());
        }
        case 4: { // key, session
            int session = ints.get(0);
            received.add("4 " + session);
            if (!userIds.containsKey(session)) {
                userIds.put(session, 100 + userIds.size());
            }
            return scoreReply(2, userIds.get(session));
        }
        default:
            return scoreReply(-1);
        }
    }

    private static byte[] scoreReply(int type, Object... args) throws IOException {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        for (Object arg : args) {
            writeScoreValue(values, arg);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(type);
        writeLittleInt(out, values.size());
        values.writeTo(out);
        return out.toByteArray();
    }

    private static Object readScoreValue(DataInputStream in) throws IOException {
        int tag = in.readByte();
        if (tag == 4) {
            return littleInt(in);
        }
        byte[] bytes = new byte[littleInt(in)];
        in.readFully(bytes);
        return tag == 0 ? new String(bytes, StandardCharsets.UTF_8) : bytes;
    }

    private static void writeScoreValue(ByteArrayOutputStream out, Object value) throws IOException {
        if (value instanceof Integer) {
            out.write(4);
            writeLittleInt(out, (Integer) value);
            return;
        }
        byte[] bytes;
        if (value instanceof String) {
            out.write(0);
            bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
        } else {
            Object[] items = (Object[]) value;
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            writeLittleInt(inner, items.length);
            for (Object item : items) {
                writeScoreValue(inner, item);
            }
            out.write(3);
            bytes = inner.toByteArray();
        }
        writeLittleInt(out, bytes.length);
        out.write(bytes);
    }

    private static int littleInt(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static void writeLittleInt(OutputStream out, int n) throws IOException {
        new DataOutputStream(out).writeInt(Integer.reverseBytes(n));
    }

    // ---- sync

    private synchronized byte[] sync(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int op = in.readByte();
        in.readUTF(); // token
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(values);
        if (op == 0) { // appId, clientId
            List<Object> result = new ArrayList<>();
            for (String[] row : rows.values()) {
                Object[] listed = row.clone();
                listed[5] = "";
                result.add(listed);
            }
            writeSyncValue(out, result.toArray());
            writeSyncValue(out, rows.keySet().toArray());
            writeSyncValue(out, "");
            writeSyncValue(out, new Object[0]);
        } else {
            String[] row = rows.get(in.readUTF());
            if (op == 1) { // id, appId, clientId
                writeSyncValue(out, row == null ? "" : row.clone());
            } else { // id, clientId
                writeSyncValue(out, row == null || row[5].isEmpty() ? "not" : row[5]);
            }
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        new DataOutputStream(reply).writeInt(values.size());
        values.writeTo(reply);
        return reply.toByteArray();
    }

    // a string is tag 0, a short and UTF; an array is tag 3, its byte length, its count and items
    private static void writeSyncValue(DataOutputStream out, Object value) throws IOException {
        if (value instanceof String) {
            out.writeByte(0);
            out.writeShort(0);
            out.writeUTF((String) value);
            return;
        }
        Object[] items = (Object[]) value;
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        DataOutputStream innerOut = new DataOutputStream(inner);
        innerOut.writeInt(items.length);
        for (Object item : items) {
            writeSyncValue(innerOut, item);
        }
        out.writeByte(3);
        out.writeInt(inner.size());
        inner.writeTo(out);
    }
}
