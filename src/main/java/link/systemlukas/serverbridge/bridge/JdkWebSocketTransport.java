package link.systemlukas.serverbridge.bridge;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

/**
 * {@link Transport} over {@link java.net.http.WebSocket}.
 *
 * <p>Receive backpressure: every {@code onText} requests exactly one more frame.
 *
 * <p>{@code onBinary} is not overridden, binary data is ignored. The protocol is pure JSON.
 */
public final class JdkWebSocketTransport implements Transport {

    private final HttpClient http;
    /**
     * Set on the WebSocket callback thread, read by send and close on others.
     */
    private volatile WebSocket ws;
    /** Keeps {@code send} one at a time, without one, start order and arrival order can differ. */
    private CompletableFuture<Void> sendChain = CompletableFuture.completedFuture(null);

    public JdkWebSocketTransport(HttpClient http) {
        this.http = http;
    }

    @Override
    public void connect(URI uri, Listener listener) {
        http.newWebSocketBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .buildAsync(uri, new WebSocket.Listener() {
                private final StringBuilder partial = new StringBuilder();
                /** Set while the rest of an oversized message is still arriving. */
                private boolean dropping;

                @Override
                public void onOpen(WebSocket webSocket) {
                    ws = webSocket;
                    // Asks for one message at a time; without request() the WebSocket delivers
                    // nothing.
                    webSocket.request(1);
                    listener.onOpen();
                }

                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data,
                                                 boolean last) {
                    // Fragments of one message are joined here; last marks its final part.
                    if (dropping) {
                        dropping = !last;
                        webSocket.request(1);
                        return null;
                    }
                    partial.append(data);
                    // Over 64 KiB of chars the message is dropped up to its last part and the socket
                    // closed with 1009, message too big.
                    if (partial.length() > Protocol.MAX_FRAME_CHARS) {
                        partial.setLength(0);
                        dropping = !last;
                        webSocket.sendClose(1009, "frame too large");
                    } else if (last) {
                        String text = partial.toString();
                        partial.setLength(0);
                        listener.onText(text);
                    }
                    // Asked for after every fragment, also the oversized case, so the close can
                    // still arrive.
                    webSocket.request(1);
                    return null;
                }

                @Override
                public CompletionStage<?> onClose(WebSocket webSocket, int statusCode,
                                                  String reason) {
                    listener.onClose(statusCode, reason);
                    return null;
                }

                @Override
                public void onError(WebSocket webSocket, Throwable error) {
                    // Errors look like a close with code -1 to the listener, one path for all
                    // endings.
                    listener.onClose(-1, String.valueOf(error.getMessage()));
                }
            })
            .whenComplete((w, error) -> {
                if (error != null) {
                    // buildAsync failures arrive wrapped, so the cause holds the useful message.
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    listener.onClose(-1, cause.getClass().getSimpleName()
                        + ": " + cause.getMessage());
                }
            });
    }

    @Override
    public synchronized CompletionStage<Void> send(String textFrame) {
        WebSocket target = ws;
        if (target == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("not connected"));
        }
        sendChain = sendChain
            .exceptionally(e -> null)
            .thenCompose(v -> target.sendText(textFrame, true))
            .thenApply(w -> null);
        return sendChain;
    }

    @Override
    public void close(int code, String reason) {
        WebSocket target = ws;
        if (target != null) {
            // reason is capped at 123 bytes by RFC 6455, more would error, so cut at 100 chars
            target.sendClose(code, reason.length() > 100 ? reason.substring(0, 100) : reason);
            // abort if the close handshake never completes
            CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS).execute(target::abort);
        }
    }
}
