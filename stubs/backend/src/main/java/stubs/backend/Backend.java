/* Stand-in for the bridge backend (the Discord side of the bridge), not the real one. */
package stubs.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Serves the bridge protocol on ws://127.0.0.1:&lt;port&gt;/bridge: checks the server's hello,
 * prints its events and snapshots, answers its link requests from link state held in memory, and
 * takes console lines that play the Discord side (chat, whitelist requests, link codes).
 */
public final class Backend extends WebSocketServer {
    private static final int VERSION = 1;
    private static final long CODE_MILLIS = 600_000;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** A link code: from a player's /link (uuid and name) or from Discord (discordName). */
    private record Code(String uuid, String name, String discordName, long expiresAt) {}

    private record Link(String uuid, String name, String discordName) {}

    private final String secret;
    private final Consumer<String> out;
    private final SecureRandom random = new SecureRandom();
    private final AtomicLong ids = new AtomicLong();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, Code> playerCodes = new HashMap<>();
    private final Map<String, Code> discordCodes = new HashMap<>();
    private volatile WebSocket current;

    /** Port 0 takes a free one; every line it prints goes to out. */
    public Backend(int port, String secret, Consumer<String> out) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        if (secret == null || secret.length() < 16) {
            throw new IllegalArgumentException("BRIDGE_SECRET must be set to 16 or more characters");
        }
        this.secret = secret;
        this.out = out;
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        Backend backend;
        try {
            backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                    System.getenv("BRIDGE_SECRET"), System.out::println);
        } catch (IllegalArgumentException e) {
            System.err.println("Backend not started: " + e.getMessage());
            System.exit(1);
            return;
        }
        backend.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) backend.console(line.trim());
        }
    }

    /** Waits until the server listens and returns its port. */
    public int awaitPort() throws InterruptedException {
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("backend did not start");
        return getPort();
    }

    @Override
    public void onStart() {
        out.accept("Listening on ws://127.0.0.1:" + getPort() + "/bridge");
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        if (!"/bridge".equals(handshake.getResourceDescriptor())) conn.close(4404, "unknown path");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        out.accept("Connection closed (" + code + (reason == null || reason.isEmpty() ? "" : ", " + reason) + ")");
        if (conn == current) current = null;
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        out.accept("Error: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            out.accept("Ignored unreadable frame: " + text);
            return;
        }
        String type = str(m, "type");
        if (conn.getAttachment() == null) {
            hello(conn, m, type);
            return;
        }
        switch (type == null ? "" : type) {
            case "ping" -> {
                JsonObject pong = frame("pong");
                pong.add("t", m.get("t"));
                conn.send(pong.toString());
            }
            case "event" -> out.accept("event " + str(m, "kind") + " " + str(obj(m, "player"), "name")
                    + (str(m, "text") != null ? " \"" + str(m, "text") + "\"" : "")
                    + (obj(m, "extra") != null ? " " + obj(m, "extra") : ""));
            case "snapshot" -> {
                StringBuilder names = new StringBuilder();
                m.getAsJsonArray("players").forEach(p -> names.append(names.length() > 0 ? ", " : "")
                        .append(str(p.getAsJsonObject(), "name")));
                out.accept("snapshot players=[" + names + "] max=" + m.get("max") + " tps=" + m.get("tps")
                        + " mspt=" + m.get("mspt") + " world=" + str(m, "world"));
            }
            case "request" -> conn.send(answer(m).toString());
            case "response" -> out.accept("response " + str(m, "id")
                    + (m.has("ok") && m.get("ok").getAsBoolean() ? " ok" : " error " + str(m, "error"))
                    + (str(m, "message") != null ? ": " + str(m, "message") : "")
                    + (obj(m, "data") != null ? " " + obj(m, "data") : ""));
            default -> out.accept("Ignored frame: " + text);
        }
    }

    /** The first frame must be a hello signed with the shared secret. */
    private void hello(WebSocket conn, JsonObject m, String type) {
        String serverId = str(m, "serverId");
        String nonce = str(m, "nonce");
        String mac = str(m, "mac");
        if (!"hello".equals(type) || !isNumber(m, "v") || m.get("v").getAsInt() != VERSION
                || serverId == null || nonce == null || mac == null || !isNumber(m, "ts")) {
            out.accept("Rejected a connection: hello of protocol v" + VERSION + " expected");
            conn.close(4400, "hello of protocol v" + VERSION + " expected");
            return;
        }
        long ts = m.get("ts").getAsLong();
        if (Math.abs(System.currentTimeMillis() - ts) > 60_000) {
            out.accept("Rejected '" + serverId + "': its clock is over 60 s off");
            conn.close(4401, "timestamp out of range");
            return;
        }
        if (!MessageDigest.isEqual(hmac(serverId + "." + ts + "." + nonce).getBytes(StandardCharsets.UTF_8),
                mac.getBytes(StandardCharsets.UTF_8))) {
            out.accept("Rejected '" + serverId + "': wrong secret");
            conn.close(4401, "authentication failed");
            return;
        }
        conn.setAttachment(serverId);
        current = conn;
        JsonObject welcome = frame("welcome");
        welcome.addProperty("v", VERSION);
        welcome.addProperty("mac", hmac("welcome." + nonce));
        conn.send(welcome.toString());
        out.accept("Server '" + serverId + "' connected");
    }

    /** The response to a request of the plug-in. */
    private synchronized JsonObject answer(JsonObject m) {
        String id = str(m, "id");
        JsonObject player = obj(m, "player");
        String uuid = str(player, "uuid");
        long now = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        switch (uuid == null ? "" : String.valueOf(str(m, "action"))) {
            case "link_create" -> {
                if (links.containsKey(uuid)) return error(id, "already_linked");
                String code = newCode();
                playerCodes.put(code, new Code(uuid, str(player, "name"), null, now + CODE_MILLIS));
                data.addProperty("code", code);
                data.addProperty("expiresInSec", CODE_MILLIS / 1000);
            }
            case "link_verify" -> {
                String code = String.valueOf(str(m, "code")).toUpperCase(Locale.ROOT);
                Code c = discordCodes.get(code);
                if (c == null) return error(id, "invalid_code");
                if (c.expiresAt() < now) {
                    discordCodes.remove(code);
                    return error(id, "expired");
                }
                if (links.containsKey(uuid)) return error(id, "already_linked");
                discordCodes.remove(code);
                links.put(uuid, new Link(uuid, str(player, "name"), c.discordName()));
                out.accept("Linked " + str(player, "name") + " as " + c.discordName());
                data.addProperty("discordName", c.discordName());
            }
            case "unlink" -> {
                if (links.remove(uuid) == null) return error(id, "not_linked");
                out.accept("Unlinked " + str(player, "name"));
            }
            case "link_status" -> {
                Link link = links.get(uuid);
                data.addProperty("linked", link != null);
                if (link != null) data.addProperty("discordName", link.discordName());
            }
            default -> {
                return error(id, "bad_request");
            }
        }
        JsonObject ok = frame("response");
        ok.addProperty("id", id);
        ok.addProperty("ok", true);
        ok.add("data", data);
        return ok;
    }

    /** One console line of the Discord side. */
    public synchronized void console(String line) {
        String[] w = line.split(" ", 2);
        String rest = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "chat" -> {
                String[] p = rest.split(" ", 3);
                boolean colored = p[0].startsWith("#");
                int at = colored ? 1 : 0;
                if (p.length < at + 2) {
                    out.accept("Usage: chat [#rrggbb] <author> <text>");
                    return;
                }
                JsonObject chat = frame("chat");
                chat.addProperty("author", p[at]);
                chat.addProperty("text", colored ? p[2] : p[1] + (p.length > 2 ? " " + p[2] : ""));
                if (colored) chat.addProperty("color", p[0]);
                send(chat);
            }
            case "whitelist" -> {
                String[] p = rest.split(" ", 2);
                JsonObject request = frame("request");
                request.addProperty("id", "w-" + ids.incrementAndGet());
                request.addProperty("action", "whitelist_" + p[0]);
                if (p.length > 1) request.addProperty("name", p[1]);
                send(request);
            }
            case "code" -> {
                String code = newCode();
                discordCodes.put(code, new Code(null, null, rest, System.currentTimeMillis() + CODE_MILLIS));
                out.accept("Code for " + rest + ": " + code + " (the player types /link " + code + ")");
            }
            case "confirm" -> {
                String[] p = rest.split(" ", 2);
                Code c = playerCodes.remove(p[0].toUpperCase(Locale.ROOT));
                if (c == null || p.length < 2 || c.expiresAt() < System.currentTimeMillis()) {
                    out.accept(c == null ? "Unknown code " + p[0] : p.length < 2
                            ? "Usage: confirm <code> <discordName>" : "Code " + p[0] + " has expired");
                    return;
                }
                links.put(c.uuid(), new Link(c.uuid(), c.name(), p[1]));
                out.accept("Linked " + c.name() + " as " + p[1]);
                JsonObject linked = frame("linked");
                linked.add("player", player(c.uuid(), c.name()));
                linked.addProperty("discordName", p[1]);
                send(linked);
            }
            case "unlink" -> {
                Link link = links.values().stream().filter(l -> l.discordName().equals(rest)).findFirst().orElse(null);
                if (link == null) {
                    out.accept(rest + " is not linked");
                    return;
                }
                links.remove(link.uuid());
                out.accept("Unlinked " + link.name());
                JsonObject unlinked = frame("unlinked");
                unlinked.add("player", player(link.uuid(), link.name()));
                send(unlinked);
            }
            case "close" -> {
                WebSocket c = current;
                if (c != null) c.close(1001, "closed from the backend console");
            }
            default -> out.accept("Commands: chat [#rrggbb] <author> <text> | whitelist add|remove <name> | "
                    + "whitelist list | code <discordName> | confirm <code> <discordName> | unlink <discordName> | close");
        }
    }

    private void send(JsonObject frame) {
        WebSocket c = current;
        if (c == null || !c.isOpen()) {
            out.accept("No server connected");
        } else {
            c.send(frame.toString());
        }
    }

    private String newCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        return b.toString();
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject frame(String type) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        return o;
    }

    private static JsonObject player(String uuid, String name) {
        JsonObject p = new JsonObject();
        p.addProperty("uuid", uuid);
        p.addProperty("name", name);
        return p;
    }

    private static JsonObject error(String id, String error) {
        JsonObject o = frame("response");
        o.addProperty("id", id);
        o.addProperty("ok", false);
        o.addProperty("error", error);
        return o;
    }

    private static boolean isNumber(JsonObject o, String key) {
        return o.get(key) != null && o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isNumber();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
