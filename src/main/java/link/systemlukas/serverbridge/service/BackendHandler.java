/*
 * Implements the bridge client's callbacks by passing each incoming message to the one service
 * that handles it. Chat goes to the chat relay, requests go to the whitelist service, link pushes
 * go to the link service, and readiness triggers a snapshot. It keeps no state of its own.
 */
package link.systemlukas.serverbridge.service;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import link.systemlukas.serverbridge.bridge.BridgeClient;

/** Routes bridge messages to the components that act on them. */
public final class BackendHandler implements BridgeClient.Handler {

    private final ChatRelay chat;
    private final WhitelistService whitelist;
    private final LinkService links;
    private final SnapshotService snapshots;

    public BackendHandler(ChatRelay chat, WhitelistService whitelist,
                          LinkService links, SnapshotService snapshots) {
        this.chat = chat;
        this.whitelist = whitelist;
        this.links = links;
        this.snapshots = snapshots;
    }

    @Override
    public void onReady() {
        snapshots.sendSoon(null); // give the backend a picture right away
    }

    @Override
    public void onDisconnected() {
        // nothing to clean up
    }

    @Override
    public void onChat(String author, String text, String color) {
        chat.fromDiscord(author, text, color);
    }

    @Override
    public void onRequest(String id, String action, JsonObject request, Consumer<JsonObject> reply) {
        // Every request, whatever its action, goes to the whitelist service, which answers unknown
        // actions with an "unsupported" error.
        whitelist.handle(id, action, request, reply);
    }

    @Override
    public void onLinked(JsonObject message) {
        links.onLinked(message);
    }

    @Override
    public void onUnlinked(JsonObject message) {
        links.onUnlinked(message);
    }
}
