package link.systemlukas.serverbridge.bridge;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** The test's side of one connection: keeps what the client sent and plays the backend. */
public final class FakeTransport implements Transport {
    public final List<JsonObject> sent = new ArrayList<>();
    public Listener listener;
    public int closedWith;

    @Override
    public void connect(URI uri, Listener listener) {
        this.listener = listener;
    }

    @Override
    public CompletionStage<Void> send(String frame) {
        sent.add(JsonParser.parseString(frame).getAsJsonObject());
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close(int code, String reason) {
        closedWith = code;
    }

    /** A welcome for the hello this connection sent, signed with secret. */
    public String welcome(String secret) {
        JsonObject welcome = new JsonObject();
        welcome.addProperty("type", "welcome");
        welcome.addProperty("v", 1);
        welcome.addProperty("mac", Protocol.welcomeMac(secret, sent.get(0).get("nonce").getAsString()));
        return welcome.toString();
    }

    /** Opens the connection and answers the hello with a welcome signed with secret. */
    public FakeTransport open(String secret, VirtualTime time) {
        listener.onOpen();
        time.advance(0);
        listener.onText(welcome(secret));
        time.advance(0);
        return this;
    }
}
