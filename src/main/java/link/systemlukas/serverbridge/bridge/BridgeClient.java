package link.systemlukas.serverbridge.bridge;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;

import link.systemlukas.serverbridge.config.Settings;

/** Keeps the bridge connection alive, correlates request/response and hands frames to a
 *  {@link Handler}. Knows nothing about Minecraft. The transport is injected.
 *
 *  <p>All connection state is only touched on the single IO thread. Callers on the server thread
 *  only enqueue work and read the volatile {@link #state}.
 *
 *  <p>State machine, every exit from {@code HANDSHAKE}/{@code READY} bumps {@code generation} so
 *  callbacks of the dead connection are ignored.
 *
 *  <p>While we're not {@code READY} every {@code send}/{@code request} is dropped and returns an
 *  error, it never queues up and pours out as a burst after a reconnect. */
public final class BridgeClient {

    public enum State { STOPPED, CONNECTING, HANDSHAKE, READY }

    public record Status(State state, String url, long readySinceMillis,
                         String lastError, int attempts) {}

    public interface Handler {
        /** Handshake passed, requests and events may be sent now. */
        void onReady();
        /** Left READY. Pending requests have already been failed with {@code "offline"}. */
        void onDisconnected();
        /** Called on the IO thread. */
        void onChat(String author, String text, String color);
        void onRequest(String id, String action, JsonObject request, Consumer<JsonObject> reply);
        void onLinked(JsonObject message);
        void onUnlinked(JsonObject message);
    }

    /**
     * A READY spell of at least 30 s counts as stable and resets the backoff on teardown.
     */
    private static final long STABLE_AFTER_MILLIS = 30_000;
    private static final long HANDSHAKE_TIMEOUT_SECONDS = 10;

    private final ScheduledExecutorService io;
    private final Supplier<Transport> transports;
    private final Logger log;
    private final LongSupplier clock;
    private final RandomGenerator random;
    private final SecureRandom secureRandom = new SecureRandom();
    private final Supplier<JsonObject> info;
    /** requestId to future. */
    private final Map<String, CompletableFuture<JsonObject>> pending = new ConcurrentHashMap<>();
    private final AtomicLong requestSeq = new AtomicLong();

    /**
     * No-op default, so frames arriving before setHandler never hit a null handler.
     */
    private volatile Handler handler = new Handler() {
        @Override public void onReady() {}
        @Override public void onDisconnected() {}
        @Override public void onChat(String author, String text, String color) {}
        @Override public void onRequest(String id, String action, JsonObject request,
                                        Consumer<JsonObject> reply) {}
        @Override public void onLinked(JsonObject message) {}
        @Override public void onUnlinked(JsonObject message) {}
    };

    private Settings.Bridge cfg;
    private Backoff backoff;
    private Transport transport;
    /**
     * Bumped on every connect and every teardown; callbacks capture the value and do nothing once
     * it moved on.
     */
    private int generation;
    private boolean running;
    private String nonce;
    private long lastRx;
    private int heartbeatSeconds;
    private int attempts;
    private boolean warnedOffline;

    private ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> heartbeatTask;
    private ScheduledFuture<?> handshakeTask;

    private volatile State state = State.STOPPED;
    // 0 while not READY
    private volatile long readySince;
    private volatile String lastError = "";

    public BridgeClient(Settings.Bridge cfg, ScheduledExecutorService io,
                        Supplier<Transport> transports, Logger log, LongSupplier clock,
                        RandomGenerator random, Supplier<JsonObject> info) {
        this.cfg = cfg;
        this.io = io;
        this.transports = transports;
        this.log = log;
        this.clock = clock;
        this.random = random;
        this.info = info;
        this.backoff = newBackoff(cfg);
        this.heartbeatSeconds = cfg.heartbeatSeconds();
    }

    private Backoff newBackoff(Settings.Bridge c) {
        // Seconds to milliseconds; the long multiply keeps large second values from overflowing
        // int.
        return new Backoff(c.reconnectMinSeconds() * 1000L, c.reconnectMaxSeconds() * 1000L,
            random::nextDouble);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public State state() {
        return state;
    }

    public Status status() {
        return new Status(state, cfg.url().toString(), readySince, lastError, attempts);
    }

    public void start() {
        io.execute(() -> {
            // Set on the IO thread, like all connection state, so connect and teardown see it
            // without races.
            running = true;
            connect();
        });
    }

    /** Swaps in a new bridge config and reconnects. Runs in the single IO thread, so
     *  stopping/cancelling and scheduling a new connect stay consistent. */
    public void reconfigure(Settings.Bridge next) {
        io.execute(() -> {
            // reconnect=false here: connect() is called directly below, otherwise a backoff
            // reconnect from the old config would also be scheduled.
            teardown(true, 1000, "reconfigure", false);
            this.cfg = next;
            this.backoff = newBackoff(next);
            this.warnedOffline = false;
            if (running) connect();
        });
    }

    public void stop() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        try {
            io.execute(() -> {
                running = false;
                teardown(true, 1000, "plugin disabled", false);
                done.complete(null);
            });
            // Waits at most 2 s so disabling never hangs the server thread; a rejected or late
            // task is swallowed.
            done.get(2, TimeUnit.SECONDS);
        } catch (RejectedExecutionException | InterruptedException
            | ExecutionException | TimeoutException e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
    }

    /** Fire-and-forget event to the backend. Only while {@code READY}, anything else is dropped
     *  instead of buffered up and flushed in a burst after a reconnect. */
    public boolean send(JsonObject frame) {
        // Checked on the caller thread against the volatile state; the connection may still drop
        // before sendNow runs, and then the frame is lost.
        if (state != State.READY) return false;
        String text = frame.toString();
        io.execute(() -> sendNow(text));
        return true;
    }

    /**
     * Sends a {@code request} and awaits the matching {@code response}. Rejects after the
     * configured request timeout if no answer came, so a pending future never hangs forever.
     * Never throws, failure is reported through the future's exceptional completion with a
     * {@link BridgeException} (code {@code offline}/{@code timeout}/backend code).
     */
    public CompletableFuture<JsonObject> request(String action, JsonObject player, String code) {
        CompletableFuture<JsonObject> result = new CompletableFuture<>();
        if (state != State.READY) {
            result.completeExceptionally(new BridgeException("offline", "bridge not connected"));
            return result;
        }
        // Ids are unique per client for its whole life, so a late response from an old connection
        // can't match a newer request.
        final String id = "p-" + requestSeq.incrementAndGet();
        // Registered before the IO task runs, so a teardown in between still fails this future as
        // offline.
        pending.put(id, result);
        final long timeout = cfg.requestTimeoutSeconds();
        io.execute(() -> {
            // Checked again on the IO thread, since the state may have changed after the caller's
            // check.
            if (state != State.READY) {
                pending.remove(id);
                result.completeExceptionally(
                    new BridgeException("offline", "bridge not connected"));
                return;
            }
            sendNow(Protocol.request(id, action, player, code).toString());
            // the match may never come (backend gone mid-flight), fail softly instead of hanging
            io.schedule(() -> {
                if (pending.remove(id) != null) {
                    result.completeExceptionally(
                        new BridgeException("timeout", "no answer from the backend"));
                }
            }, timeout, TimeUnit.SECONDS);
        });
        return result;
    }

    // IO thread

    private void sendNow(String text) {
        Transport t = transport;
        if (t == null) return;
        // Captured so a failed send from an old connection can't tear down a newer one.
        final int gen = generation;
        t.send(text).whenComplete((v, e) -> {
            // A failed send means the socket is dead. Tear down now instead of sitting in a half-open
            // connection until the heartbeat notices.
            if (e != null) io.execute(() -> {
                if (gen == generation) fail("send failed: " + e.getMessage());
            });
        });
    }

    private void connect() {
        if (!running) return;
        // Goes to STOPPED with no retry scheduled; only reconfigure, through /serverbridge reload,
        // calls connect again.
        if (!cfg.secretUsable()) {
            // no point dialling the backend with a placeholder or a short secret, it will only say 4401
            state = State.STOPPED;
            lastError = "secret not configured";
            log.warning("ServerBridge is idle: bridge.secret (or SERVERBRIDGE_SECRET) is missing, "
                + "still the placeholder or shorter than 16 characters. Set it and run "
                + "/serverbridge reload.");
            return;
        }
        state = State.CONNECTING;
        attempts++;
        // The new generation makes every callback of earlier transports stale before the new one
        // can call back.
        final int gen = ++generation;
        final Transport t = transports.get();
        transport = t;
        try {
            t.connect(cfg.url(), new Transport.Listener() {
                @Override public void onOpen() {
                    io.execute(() -> {
                        if (gen == generation) sendHello();
                    });
                }

                @Override public void onText(String text) {
                    io.execute(() -> {
                        if (gen == generation) handleText(text);
                    });
                }

                @Override public void onClose(int code, String reason) {
                    io.execute(() -> {
                        if (gen == generation) onTransportClosed(code, reason);
                    });
                }
            });
        } catch (RuntimeException e) {
            io.execute(() -> {
                if (gen == generation) onTransportClosed(-1, e.getMessage());
            });
        }
    }

    private void sendHello() {
        state = State.HANDSHAKE;
        // A fresh nonce per handshake; verifyWelcome checks the welcome against it and the secret.
        nonce = Protocol.newNonce(secureRandom);
        JsonObject hello = Protocol.hello(cfg.secret(), cfg.serverId(), clock.getAsLong(), nonce,
            info.get());
        // Counts the hello as activity, so the heartbeat's silence check starts from the
        // handshake.
        lastRx = clock.getAsLong();
        sendNow(hello.toString());
        // The handshake timeout fires only if we are still in HANDSHAKE, so a welcome that arrived
        // in time makes it a no-op.
        handshakeTask = io.schedule(() -> {
            if (state == State.HANDSHAKE) fail("handshake timed out");
        }, HANDSHAKE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private void handleText(String text) {
        // Any frame, even a malformed one, counts as sign of life for the heartbeat.
        lastRx = clock.getAsLong();
        Optional<JsonObject> parsed = Protocol.parse(text);
        if (parsed.isEmpty()) {
            log.fine("Ignoring malformed frame from backend");
            return;
        }
        JsonObject m = parsed.get();
        String type = Protocol.str(m, "type");

        if (state == State.HANDSHAKE) {
            // During the handshake everything except welcome is dropped, including requests.
            if (!"welcome".equals(type)) return;
            if (!Protocol.verifyWelcome(m, cfg.secret(), nonce)) {
                // a backend that does not know the secret. Name the config value so the fix is not a
                // guessing game.
                log.severe("The backend at " + cfg.url() + " failed the handshake (wrong secret or"
                    + " protocol version). Check that bridge.secret matches the backend's"
                    + " BRIDGE_SECRET.");
                lastError = "backend failed authentication";
                // An authentication failure won't be fixed by a quick retry, so the next attempt
                // waits the maximum.
                backoff.escalateToMax();
                teardown(true, Protocol.CLOSE_AUTH, "backend not authentic", true);
                return;
            }
            // The welcome may set the heartbeat interval; without heartbeatSec the configured
            // value is used.
            becomeReady(Protocol.intOr(m, "heartbeatSec", cfg.heartbeatSeconds()));
            return;
        }

        if (state != State.READY || type == null) return;
        switch (type) {
            case "pong" -> { }
            case "chat" -> handler.onChat(Protocol.str(m, "author"),
                Protocol.str(m, "text"), Protocol.str(m, "color"));
            case "request" -> {
                String id = Protocol.str(m, "id");
                String action = Protocol.str(m, "action");
                if (id != null && action != null) {
                    // Replies go through send(), so a reply for a connection that is no longer
                    // READY is dropped.
                    handler.onRequest(id, action, m, reply -> send(reply));
                }
            }
            case "response" -> {
                String id = Protocol.str(m, "id");
                CompletableFuture<JsonObject> f = id == null ? null : pending.remove(id);
                if (f == null) return; // too late, or on an old connection. Ignore.
                if (Protocol.bool(m, "ok")) f.complete(m);
                else {
                    String err = Protocol.str(m, "error");
                    f.completeExceptionally(new BridgeException(err == null ? "internal" : err,
                        Protocol.str(m, "message")));
                }
            }
            case "linked" -> handler.onLinked(m);
            case "unlinked" -> handler.onUnlinked(m);
            default -> log.fine("Ignoring unknown frame type " + type);
        }
    }

    private void becomeReady(int heartbeatFromBackend) {
        // Cancelled first so the handshake timeout can't fail the connection that just became
        // ready.
        cancel(handshakeTask);
        state = State.READY;
        readySince = clock.getAsLong();
        lastError = "";
        warnedOffline = false;
        // Clamped to 5 to 300 s whatever the backend sends, so the dead-line check stays between
        // 15 s and 15 min.
        heartbeatSeconds = Math.max(5, Math.min(300, heartbeatFromBackend));
        heartbeatTask = io.scheduleWithFixedDelay(this::heartbeat, heartbeatSeconds,
            heartbeatSeconds, TimeUnit.SECONDS);
        log.info("Connected to the backend at " + cfg.url() + " as '" + cfg.serverId() + "'");
        // A throwing handler must not kill the IO task and leave the client half-ready.
        try {
            handler.onReady();
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "onReady handler failed", e);
        }
    }

    private void heartbeat() {
        if (state != State.READY) return;
        // 3 missed intervals, then assume the line is dead
        if (clock.getAsLong() - lastRx > 3L * heartbeatSeconds * 1000L) {
            fail("no data from the backend for " + (3 * heartbeatSeconds) + " s");
            return;
        }
        sendNow(Protocol.ping(clock.getAsLong()).toString());
    }

    private void onTransportClosed(int code, String reason) {
        String why = "closed (" + code + (reason == null || reason.isBlank() ? "" : ", " + reason)
            + ")";
        // 4401 is the backend's rejection of our hello.
        if (code == Protocol.CLOSE_AUTH) {
            // Wrong secret or our clock drifted too far. Retrying fast won't help, escalate to the
            // maximum interval.
            log.severe("The backend rejected the handshake (4401): wrong secret or clock skew over"
                + " 60 s. Check bridge.secret and the system clock.");
            backoff.escalateToMax();
        }
        lastError = why;
        // The socket is already closed, so no close frame is sent; just clean up and reconnect.
        teardown(false, 0, null, true);
    }

    private void fail(String why) {
        lastError = why;
        // 1011 is the WebSocket status for an unexpected condition on our side.
        teardown(true, 1011, why, true);
    }

    private void teardown(boolean closeTransport, int code, String reason, boolean reconnect) {
        // Bumped before anything else, so callbacks triggered by the close below are already
        // stale.
        generation++; // invalidate everything from the dead connection, incl. its socket listener
        cancel(reconnectTask);
        cancel(heartbeatTask);
        cancel(handshakeTask);
        Transport t = transport;
        transport = null;
        // Read before state changes; only leaving READY counts as a disconnect for logging,
        // backoff reset and onDisconnected.
        State before = state;
        if (closeTransport && t != null) {
            try {
                t.close(code, reason == null ? "" : reason);
            } catch (RuntimeException e) {
                log.fine("close failed: " + e.getMessage());
            }
        }
        BridgeException gone = new BridgeException("offline", "connection lost");
        // All waiting callers fail at once as offline instead of waiting for their timeouts.
        pending.values().forEach(f -> f.completeExceptionally(gone));
        pending.clear();

        if (before == State.READY) {
            // a connection that lasted a while resets the backoff, so the next outage starts small again
            if (clock.getAsLong() - readySince >= STABLE_AFTER_MILLIS) backoff.reset();
            log.warning("Lost the connection to the backend (" + lastError + ")");
            try {
                handler.onDisconnected();
            } catch (RuntimeException e) {
                log.log(Level.WARNING, "onDisconnected handler failed", e);
            }
        }
        // While a reconnect is pending, state stays CONNECTING, so status shows retrying rather
        // than stopped.
        state = reconnect && running ? State.CONNECTING : State.STOPPED;
        readySince = 0;

        if (reconnect && running) {
            long delay = backoff.nextDelayMillis();
            // Losing a READY connection was already warned above; this covers failed attempts
            // only.
            if (before != State.READY) {
                // no idle log spam, but not dead silent either: only the first "not reachable" and
                // after a good connection
                String msg = "Backend unreachable (" + lastError + "), retrying in "
                    + Math.round(delay / 1000.0) + " s";
                if (!warnedOffline) {
                    log.warning(msg);
                    warnedOffline = true;
                } else {
                    log.fine(msg);
                }
            }
            reconnectTask = io.schedule(this::connect, delay, TimeUnit.MILLISECONDS);
        }
    }

    private static void cancel(ScheduledFuture<?> f) {
        // false: a task already running, e.g. this teardown called from heartbeat, is not
        // interrupted.
        if (f != null) f.cancel(false);
    }
}
