/*
 * Pins the wire format in Protocol: the MAC in hello, how a welcome is checked, and which frames
 * parse accepts. The expected MACs are fixed strings, so any change to the signed text or the key
 * handling breaks these tests.
 */
package link.systemlukas.serverbridge.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ProtocolTest {
    private static final String SECRET = "secret-0123456789";

    @Test
    void helloSignsServerIdTimestampAndNonce() {
        // HMAC-SHA256 of "survival.42.ab12" under the secret, computed outside Java.
        assertEquals("0f31d80ed5026bb88fb7b6a71eafe71ea3d1756eae8a1d2138d1b091064c89ce",
                Protocol.hello(SECRET, "survival", 42, "ab12", new JsonObject()).get("mac").getAsString());
    }

    @Test
    void welcomeMustCarryTypeVersionAndTheMacOfOurNonce() {
        // One object is changed field by field; addProperty replaces an existing member, so each
        // check differs from a valid welcome in one thing only.
        JsonObject w = new JsonObject();
        w.addProperty("type", "welcome");
        w.addProperty("v", 1);
        w.addProperty("mac", "09dd87029a6870ee20f1d88f68192a5cb4aabdfb1c1b8aaa030b6ddc4850bd8c");
        assertTrue(Protocol.verifyWelcome(w, SECRET, "ab12"));
        // The MAC is tied to the nonce, so a nonce one character off fails.
        assertFalse(Protocol.verifyWelcome(w, SECRET, "ab13"));
        w.addProperty("v", 2);
        assertFalse(Protocol.verifyWelcome(w, SECRET, "ab12"));
        w.addProperty("v", 1);
        w.addProperty("type", "hello");
        assertFalse(Protocol.verifyWelcome(w, SECRET, "ab12"));
    }

    @Test
    void parseTakesOnlyObjectsWithAStringTypeWithinTheSizeLimit() {
        assertTrue(Protocol.parse("{\"type\":\"ping\"}").isPresent());
        // The type value alone is MAX_FRAME_CHARS long, so the whole frame is longer than the
        // limit.
        assertFalse(Protocol.parse("{\"type\":\"" + "x".repeat(Protocol.MAX_FRAME_CHARS) + "\"}").isPresent());
        assertFalse(Protocol.parse("[{\"type\":\"ping\"}]").isPresent());
        // Rejected in turn: a number as type, then text that is cut off and is not valid JSON.
        assertFalse(Protocol.parse("{\"type\":1}").isPresent());
        assertFalse(Protocol.parse("{\"type\":").isPresent());
    }
}
