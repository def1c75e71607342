/*
 * Stand-in for the messenger server, which can't be had here. State in memory; HTTP on the port
 * given on the command line, the WebSocket on 8090 (the app fixes that port), both on loopback.
 * Usage: Server PORT [STATIC_DIR]   (STATIC_DIR defaults to stubs/www)
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Server {

    record User(String id, String email, String password, String name, String photo, String token) {}
    record Chat(String id, boolean group, String name, String photo, List<User> members) {}
    record Msg(long id, Chat chat, User from, String text, long t, boolean silent) {}
    record Call(String id, User from, User to, String kind) {}
    record Room(String room, long t0, Chat chat, String kind, User by) {}

    static final Map<String, User> byEmail = new HashMap<>(), byToken = new HashMap<>(), byId = new HashMap<>();
    static final Map<String, Chat> chats = new LinkedHashMap<>();
    static final List<Msg> msgs = new ArrayList<>();
    /** user id -> chat id -> id of the last message the user has read */
    static final Map<String, Map<String, Long>> readUpTo = new HashMap<>();
    static final Map<String, Call> calls = new LinkedHashMap<>();
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final Map<User, Set<WebSocket>> sockets = new HashMap<>();
    static Path www;
    static int seq;

    static final class Fail extends Exception {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    public static void main(String[] a) throws Exception {
        int port = Integer.parseInt(a[0]);
        www = Path.of(a.length > 1 ? a[1] : "stubs/www").toAbsolutePath().normalize();
        InetAddress lo = InetAddress.getByName("::1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 0);
        http.createContext("/", Server::handle);
        http.start();
        WebSocketServer ws = new WebSocketServer(new InetSocketAddress(lo, 8090)) {
            @Override public void onOpen(WebSocket w, ClientHandshake h) {}
            @Override public void onClose(WebSocket w, int code, String reason, boolean remote) {
                synchronized (Server.class) { sockets.values().forEach(s -> s.remove(w)); }
            }
            @Override public void onMessage(WebSocket w, String text) {
                synchronized (Server.class) {
                    User u = byToken.get(new JSONObject(text).optString("token"));
                    if (u == null) w.close(4001, "unknown token");
                    else sockets.computeIfAbsent(u, k -> new HashSet<>()).add(w);
                }
            }
            @Override public void onError(WebSocket w, Exception e) { System.err.println("ws: " + e); }
            @Override public void onStart() {}
        };
        ws.setReuseAddr(true);
        ws.start();
        System.out.println("stand-in server on http://[::1]:" + port + "/ and ws://[::1]:8090/ws, files from " + www);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/api/") && "POST".equals(ex.getRequestMethod())) {
                JSONObject in = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject out;
                synchronized (Server.class) { out = api(path.substring(5), in); }
                send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                Path f = www.resolve(path.substring(1)).normalize();
                if (Files.isDirectory(f)) f = f.resolve("index.html");
                if (!f.startsWith(www) || !Files.isRegularFile(f)) throw new Fail(404, "not found");
                String n = f.toString();
                send(ex, 200, n.endsWith(".html") ? "text/html; charset=utf-8" : n.endsWith(".json")
                        ? "application/json" : "application/octet-stream", Files.readAllBytes(f));
            }
        } catch (Fail e) {
            send(ex, e.code, "application/json", new JSONObject().put("error", e.getMessage()).toString().getBytes());
        } catch (Exception e) {
            send(ex, 400, "application/json", new JSONObject().put("error", String.valueOf(e)).toString().getBytes());
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    static JSONObject api(String name, JSONObject in) throws Fail {
        if (name.equals("login.php")) return login(in);
        User u = byToken.get(in.optString("token"));
        if (u == null) throw new Fail(401, "unknown token");
        switch (name) {
            case "send.php": return sendMsg(u, in);
            case "read.php": {
                Chat c = chatOf(u, in.optString("chat"));
                readUpTo.computeIfAbsent(u.id, k -> new HashMap<>()).put(c.id, lastIn(c));
                wake(List.of(u));
                return new JSONObject().put("ok", true);
            }
            case "push.php": return push(u, in.optLong("since"));
            case "call.php": return call(u, in);
            case "room.php": return room(u, in);
            default: throw new Fail(404, "no such call");
        }
    }

    static JSONObject login(JSONObject in) throws Fail {
        String email = in.optString("email").trim().toLowerCase(), pw = in.optString("password");
        if (email.isEmpty() || pw.isEmpty()) throw new Fail(400, "email and password needed");
        User u = byEmail.get(email);
        if (u == null) {
            u = new User("u" + (++seq), email, pw, in.optString("name", email.replaceAll("@.*", "")),
                    in.optString("photo"), UUID.randomUUID().toString());
            byEmail.put(email, u);
            byToken.put(u.token, u);
            byId.put(u.id, u);
        } else if (!u.password.equals(pw)) throw new Fail(401, "wrong password");
        return new JSONObject().put("token", u.token).put("id", u.id);
    }

    /** A user by id or e-mail. */
    static User user(String key) throws Fail {
        User u = byId.containsKey(key) ? byId.get(key) : byEmail.get(key.toLowerCase());
        if (u == null) throw new Fail(404, "no user " + key);
        return u;
    }

    static Chat chatOf(User u, String id) throws Fail {
        Chat c = chats.get(id);
        if (c == null || !c.members.contains(u)) throw new Fail(404, "no chat " + id);
        return c;
    }

    static long lastIn(Chat c) {
        long last = 0;
        for (Msg m : msgs) if (m.chat == c) last = m.id;
        return last;
    }

    static JSONObject sendMsg(User u, JSONObject in) throws Fail {
        String id = in.optString("chat");
        if (id.isEmpty()) throw new Fail(400, "chat needed");
        if (!chats.containsKey(id)) {
            List<User> members = new ArrayList<>(List.of(u));
            JSONArray m = in.optJSONArray("members");
            for (int i = 0; m != null && i < m.length(); i++) {
                User o = user(m.getString(i));
                if (!members.contains(o)) members.add(o);
            }
            String name = in.optString("name");
            chats.put(id, new Chat(id, members.size() != 2 || !name.isEmpty(), name, in.optString("photo"), members));
        }
        Chat c = chatOf(u, id);
        Msg msg = new Msg(msgs.size() + 1, c, u, in.optString("text"), System.currentTimeMillis(), in.optBoolean("silent"));
        msgs.add(msg);
        readUpTo.computeIfAbsent(u.id, k -> new HashMap<>()).put(c.id, msg.id);
        wake(c.members);
        return new JSONObject().put("ok", true).put("id", msg.id);
    }

    static JSONObject push(User u, long since) {
        long last = 0;
        int unread = 0;
        JSONObject perChat = new JSONObject();
        JSONArray list = new JSONArray();
        Map<String, Long> read = readUpTo.getOrDefault(u.id, Map.of());
        for (Msg m : msgs) {
            if (!m.chat.members.contains(u)) continue;
            last = m.id;
            if (m.from == u || m.id <= read.getOrDefault(m.chat.id, 0L)) continue;
            unread++;
            perChat.put(m.chat.id, perChat.optInt(m.chat.id) + 1);
            if (m.id <= since) continue;
            list.put(new JSONObject().put("id", m.id).put("chat", m.chat.id)
                    .put("chatType", m.chat.group ? "group" : "dm")
                    .put("chatName", m.chat.group ? m.chat.name : m.from.name)
                    .put("chatPhoto", m.chat.group ? m.chat.photo : m.from.photo)
                    .put("from", m.from.id).put("fromName", m.from.name).put("fromPhoto", m.from.photo)
                    .put("text", m.text).put("t", m.t).put("silent", m.silent));
        }
        JSONObject out = new JSONObject().put("last", last).put("unread", unread).put("chats", perChat).put("msgs", list);
        for (Call c : calls.values())
            if (c.to == u) out.put("call", new JSONObject().put("id", c.id).put("from", c.from.id)
                    .put("name", c.from.name).put("photo", c.from.photo).put("kind", c.kind));
        JSONArray rs = new JSONArray();
        for (Room r : rooms.values())
            if (r.by != u && r.chat.members.contains(u))
                rs.put(new JSONObject().put("room", r.room).put("t0", r.t0).put("chat", r.chat.id)
                        .put("kind", r.kind).put("name", r.chat.name).put("by", r.by.name));
        return out.put("rooms", rs);
    }

    static JSONObject call(User u, JSONObject in) throws Fail {
        if (in.has("call")) {
            Call c = calls.get(in.optString("call"));
            if (c == null || (c.from != u && c.to != u)) throw new Fail(404, "no call");
            calls.remove(c.id);
            wake(List.of(c.from, c.to));
            return new JSONObject().put("ok", true).put("action", in.optString("action"));
        }
        User to = user(in.optString("to"));
        Call c = new Call("k" + (++seq), u, to, in.optString("kind", "audio"));
        calls.put(c.id, c);
        wake(List.of(to));
        return new JSONObject().put("call", c.id);
    }

    static JSONObject room(User u, JSONObject in) throws Fail {
        Chat c = chatOf(u, in.optString("chat"));
        if ("end".equals(in.optString("action"))) rooms.remove(c.id);
        else rooms.put(c.id, new Room("r" + (++seq), System.currentTimeMillis(), c, in.optString("kind", "audio"), u));
        wake(c.members);
        return new JSONObject().put("ok", true);
    }

    /** Tells every socket of these users that something changed for them. */
    static void wake(List<User> users) {
        for (User u : users)
            for (WebSocket w : sockets.getOrDefault(u, Set.of()))
                if (w.isOpen()) w.send("{\"wake\":true}");
    }
}
