/*
 * Builds and checks the JSON frames of a WebSocket bridge, plus the HMAC-SHA256 handshake that
 * authenticates it. The frame builders return Gson objects that carry a string type member. parse
 * turns incoming text into such an object, and the str, intOr, bool and obj accessors read its
 * members without throwing on wrong types. hello signs the server id, a timestamp and a nonce from
 * newNonce. verifyWelcome checks the reply against that same nonce, so the caller must keep the
 * nonce it sent until the welcome arrives. Every member is static and nothing is shared between
 * calls.
 */
package link.systemlukas.serverbridge.bridge;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p><strong>Protocol v1.</strong></p>
 * 
 * <ul>
 *   <li><strong>Frames:</strong> JSON objects with a string {@code type}. Frames larger than
 *       {@value MAX_FRAME_CHARS} characters are rejected before parsing.</li>
 *   <li><strong>Handshake:</strong> <em>hello</em> carries serverId, timestamp, a fresh nonce and
 *       {@code hex(HMAC-SHA256(secret, serverId + "." + ts + "." + nonce))}; the <em>welcome</em> reply
 *       carries {@code hex(HMAC-SHA256(secret, "welcome." + nonce))}, compared in constant time.</li>
 *   <li><strong>Close codes:</strong> {@value CLOSE_BAD_PROTOCOL} for bad protocol,
 *       {@value CLOSE_AUTH} for failed authentication.</li>
 * </ul>
 */
public final class Protocol {
    private Protocol() {}

    /**
     * Sent as "v" in hello, and verifyWelcome requires an exact match, so a welcome with a missing
     * or different v is rejected.
     */
    public static final int VERSION = 1;
    /**
     * The limit counts Java chars, which are UTF-16 units, not bytes.
     */
    public static final int MAX_FRAME_CHARS = 64 * 1024;

    public static final int CLOSE_BAD_PROTOCOL = 4400;
    public static final int CLOSE_AUTH = 4401;

    /** Lowercase hex HMAC-SHA256 of {@code data} under {@code secret}. */
    public static String hmacHex(String secret, String data) {
        try {
            // A new Mac is created on every call, so concurrent callers never share one. Java SE
            // platforms must provide HmacSHA256, so the checked exception is rethrown unchecked.
            // The result is always 64 lowercase hex characters.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HexFormat.of().formatHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacSHA256 unavailable", e);
        }
    }

    public static String helloMac(String secret, String serverId, long ts, String nonce) {
        // The receiving side must rebuild exactly this string. For example, serverId "survival",
        // ts 42 and nonce "ab12" sign "survival.42.ab12".
        return hmacHex(secret, serverId + "." + ts + "." + nonce);
    }

    public static String welcomeMac(String secret, String nonce) {
        // The "welcome." prefix makes the signed string differ from any hello string. Tying the
        // mac to the client's own nonce means a welcome only answers the hello that carried that
        // nonce.
        return hmacHex(secret, "welcome." + nonce);
    }

    /** Constant-time string comparison; {@code false} for null or differing inputs. */
    public static boolean constantTimeEquals(String a, String b) {
        // A null here usually comes from str when the mac member is missing or is not a string,
        // and it counts as a mismatch instead of throwing.
        if (a == null || b == null) {
            return false;
        }
        // MessageDigest.isEqual takes no less time when the UTF-8 bytes differ early, so the time
        // taken does not reveal how much of a mac matched.
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** Generates a fresh 16-byte nonce encoded as hex. */
    public static String newNonce(SecureRandom random) {
        // 16 random bytes become 32 hex characters.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /** A welcome frame is valid if it is a welcome of the supported version carrying the expected mac. */
    public static boolean verifyWelcome(JsonObject welcome, String secret, String nonce) {
        // Type and version are checked before any HMAC work. The fallback -1 makes a missing or
        // non-numeric v fail.
        if (!"welcome".equals(str(welcome, "type")) || intOr(welcome, "v", -1) != VERSION) {
            return false;
        }
        String mac = str(welcome, "mac");
        // The expected mac is recomputed from the nonce this side sent, not from anything in the
        // frame.
        return constantTimeEquals(mac, welcomeMac(secret, nonce));
    }

    // ----- Frame builders -----

    public static JsonObject hello(String secret, String serverId, long ts, String nonce, JsonObject info) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        o.addProperty("v", VERSION);
        o.addProperty("serverId", serverId);
        o.addProperty("ts", ts);
        o.addProperty("nonce", nonce);
        o.addProperty("mac", helloMac(secret, serverId, ts, nonce));
        o.add("info", info);
        return o;
    }

    public static JsonObject ping(long t) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "ping");
        o.addProperty("t", t);
        return o;
    }

    public static JsonObject player(String uuid, String name) {
        JsonObject p = new JsonObject();
        p.addProperty("uuid", uuid);
        p.addProperty("name", name);
        return p;
    }

    /**
     * player is always added, while text and extra are left out when null.
     */
    public static JsonObject event(String kind, long ts, JsonObject player, String text, JsonObject extra) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "event");
        o.addProperty("kind", kind);
        o.addProperty("ts", ts);
        o.add("player", player);
        if (text != null) {
            o.addProperty("text", text);
        }
        if (extra != null) {
            o.add("extra", extra);
        }
        return o;
    }

    /**
     * id and action are always set; a response echoes the same id.
     */
    public static JsonObject request(String id, String action, JsonObject player, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "request");
        o.addProperty("id", id);
        o.addProperty("action", action);
        if (player != null) {
            o.add("player", player);
        }
        if (code != null) {
            o.addProperty("code", code);
        }
        return o;
    }

    public static JsonObject okResponse(String id, String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "response");
        o.addProperty("id", id);
        o.addProperty("ok", true);
        if (message != null) {
            o.addProperty("message", message);
        }
        if (data != null) {
            o.add("data", data);
        }
        return o;
    }

    /**
     * Unlike okResponse, ok is false and an error member is always present; message stays
     * optional.
     */
    public static JsonObject errorResponse(String id, String error, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "response");
        o.addProperty("id", id);
        o.addProperty("ok", false);
        o.addProperty("error", error);
        if (message != null) {
            o.addProperty("message", message);
        }
        return o;
    }

    // ----- Parsing helpers -----

    /**
     * Parses a text frame into a JSON object. Returns empty when the input exceeds
     * {@value MAX_FRAME_CHARS} characters, is not valid JSON, or is not an object carrying a string type.
     */
    public static Optional<JsonObject> parse(String text) {
        // Oversized text is turned away before Gson runs, so it is never parsed. A null input is
        // also empty.
        if (text == null || text.length() > MAX_FRAME_CHARS) {
            return Optional.empty();
        }
        try {
            JsonElement e = JsonParser.parseString(text);
            if (!e.isJsonObject()) {
                return Optional.empty();
            }
            JsonObject o = e.getAsJsonObject();
            // type must be a JSON string, so a numeric type is rejected. Every accepted frame
            // therefore yields a non-null str(o, "type").
            if (!o.has("type") || !o.get("type").isJsonPrimitive() || !o.get("type").getAsJsonPrimitive().isString()) {
                return Optional.empty();
            }
            return Optional.of(o);
        } catch (JsonSyntaxException | IllegalStateException e) {
            return Optional.empty();
        }
    }

    /** The string value of a member, or {@code null} when absent or not a string. */
    public static String str(JsonObject o, String key) {
        // A null object is allowed and gives null, like a missing key.
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : null;
    }

    /** The int value of a member, or {@code fallback} when absent or not numeric. */
    public static int intOr(JsonObject o, String key, int fallback) {
        JsonElement e = o == null ? null : o.get(key);
        // Only JSON numbers count: the string "1" returns the fallback.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            return fallback;
        }
        return e.getAsInt();
    }

    /** The boolean value of a member, or {@code false} when absent or not a boolean. */
    public static boolean bool(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        // The result is true only for a real JSON true; the string "true" gives false.
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
    }

    /** The object value of a member, or {@code null} when absent or not an object. */
    public static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }
}
