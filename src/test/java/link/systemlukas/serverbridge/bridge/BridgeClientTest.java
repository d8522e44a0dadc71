/*
 * Tests BridgeClient's connection life cycle with no network and no real clock. Every task the
 * client schedules runs on VirtualTime, so nothing happens until a test calls advance. Each
 * connection attempt gets a new FakeTransport kept in transports, so index 0 is the first attempt
 * and index 1 the retry. The test plays the backend by calling the listener directly. The tests
 * rely on a 10 s handshake wait, a 5 s request wait, a first retry within 1.2 s and a longest
 * retry between 48 and 72 s.
 */
package link.systemlukas.serverbridge.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import link.systemlukas.serverbridge.config.Settings;

import org.junit.jupiter.api.Test;

/** BridgeClient over a transport the test plays the backend on, in virtual time. */
class BridgeClientTest {
    private static final String SECRET = "secret-0123456789";

    private final VirtualTime time = new VirtualTime();
    private final List<FakeTransport> transports = new ArrayList<>();
    /**
     * The client's clock reads time.now, and Random(1) fixes the jitter, so retry times are the
     * same on every run.
     */
    private final BridgeClient client = new BridgeClient(
            new Settings.Bridge(URI.create("ws://127.0.0.1:1/bridge"), "survival", SECRET, 1, 60, 15, 10, 5),
            time, () -> {
                FakeTransport t = new FakeTransport();
                transports.add(t);
                return t;
            }, Logger.getLogger("test"), () -> time.now, new Random(1), JsonObject::new);

    /**
     * start only schedules the connect; advance(0) runs it, which creates the first transport.
     */
    private FakeTransport started() {
        client.start();
        time.advance(0);
        return transports.get(0);
    }

    /**
     * join wraps the failure in a CompletionException; the BridgeException inside carries the code
     * the tests compare.
     */
    private static String failure(CompletableFuture<JsonObject> f) {
        return ((BridgeException) assertThrows(CompletionException.class, f::join).getCause()).code();
    }

    @Test
    void handshakeWithoutWelcomeTimesOutAndRetries() {
        // The connection opens but no welcome ever arrives, so after 10 s the client closes with
        // 1011 and goes back to CONNECTING. A new attempt follows within 1.2 s.
        started().listener.onOpen();
        time.advance(10_000);
        assertEquals(1011, transports.get(0).closedWith);
        assertEquals("handshake timed out", client.status().lastError());
        assertEquals(BridgeClient.State.CONNECTING, client.state());
        time.advance(1200);
        assertEquals(2, transports.size());
    }

    @Test
    void welcomeWithAWrongMacClosesWith4401AndWaitsTheLongestBackoff() {
        // A welcome signed with another secret fails the MAC check and is closed with 4401.
        assertEquals(4401, started().open("another-secret-0123", time).closedWith);
        // With Random(1) and the cap at 60 s, the retry falls between 47 s and 73 s. So there is
        // still one transport after 47 s and a second one by 73 s.
        time.advance(47_000);
        assertEquals(1, transports.size());
        time.advance(26_000);
        assertEquals(2, transports.size());
    }

    @Test
    void pendingRequestsFailOfflineWhenTheConnectionDrops() {
        FakeTransport t = started().open(SECRET, time);
        assertEquals(BridgeClient.State.READY, client.state());
        CompletableFuture<JsonObject> pending = client.request("link_status", null, null);
        time.advance(0);
        // Index 0 is the hello, so the request is the second frame sent.
        assertEquals("link_status", t.sent.get(1).get("action").getAsString());
        t.listener.onClose(1006, "");
        time.advance(0);
        // Dropping the connection fails the waiting request at once with "offline" instead of
        // leaving it to time out.
        assertEquals("offline", failure(pending));
    }

    @Test
    void requestWithoutAnswerTimesOut() {
        started().open(SECRET, time);
        CompletableFuture<JsonObject> pending = client.request("link_status", null, null);
        time.advance(4_999);
        assertFalse(pending.isDone());
        // The request fails at exactly 5000 ms: still open at 4999, failed one millisecond later.
        time.advance(1);
        assertEquals("timeout", failure(pending));
    }

    @Test
    void framesOfAnOldConnectionAreIgnored() {
        FakeTransport old = started().open(SECRET, time);
        old.listener.onClose(1006, "");
        time.advance(1200);
        FakeTransport next = transports.get(1);
        next.listener.onOpen();
        time.advance(0);
        // The welcome is valid for the new connection's nonce, but it arrives on the old listener,
        // so the client ignores it and stays in HANDSHAKE.
        old.listener.onText(next.welcome(SECRET));
        time.advance(0);
        assertEquals(BridgeClient.State.HANDSHAKE, client.state());
        next.listener.onText(next.welcome(SECRET));
        time.advance(0);
        assertEquals(BridgeClient.State.READY, client.state());
    }
}
