/*
 * Reduces the WebSocket to what the bridge uses: connect registers a Listener for open, text and
 * close callbacks, send returns a stage for that frame's outcome, and close ends the connection
 * with a code.
 */
package link.systemlukas.serverbridge.bridge;

import java.net.URI;
import java.util.concurrent.CompletionStage;

/**
 * Minimal WebSocket transport the bridge needs.
 */
public interface Transport {
    interface Listener {
        void onOpen();

        void onText(String message);

        void onClose(int code, String reason);
    }

    void connect(URI uri, Listener listener);

    CompletionStage<Void> send(String frame);

    void close(int code, String reason);
}
