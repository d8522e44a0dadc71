/*
 * Unit tests for three services, run against the bundled config.yml and English messages. The
 * first checks the colour that ChatRelay.format gives a Discord author. The second checks the
 * replies WhitelistService gives to requests it cannot act on. The third covers the LinkService
 * status call: it runs a BridgeClient over a FakeTransport on VirtualTime, answers the status
 * request with an error code, and reads the plain text a stub Player receives.
 */
package link.systemlukas.serverbridge.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.logging.Logger;

import link.systemlukas.serverbridge.bridge.BridgeClient;
import link.systemlukas.serverbridge.bridge.FakeTransport;
import link.systemlukas.serverbridge.bridge.VirtualTime;
import link.systemlukas.serverbridge.config.ConfigLoader;
import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.config.Settings;
import link.systemlukas.serverbridge.util.Messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class ServicesTest {
    /**
     * Read from target/classes, so the build must copy the resources there before these tests run.
     * The same file is passed as both arguments of Messages.
     */
    private static final YamlConfiguration ENGLISH =
            YamlConfiguration.loadConfiguration(new File("target/classes/lang/messages_en.yml"));
    /** The bundled config.yml and English messages. */
    private static final Runtime RUNTIME = new Runtime(
            ConfigLoader.load(YamlConfiguration.loadConfiguration(new File("target/classes/config.yml")), k -> null)
                    .settings(),
            new Messages(ENGLISH, ENGLISH));

    /** The colour the text is shown in; MiniMessage may join it with what follows in the same colour. */
    private static TextColor colorOf(Component c, String text, TextColor inherited) {
        // A node that sets no colour shows in its parent's colour, so the inherited colour is
        // handed down the walk.
        TextColor color = c.color() != null ? c.color() : inherited;
        // The walk is depth-first, parent before children, and stops at the first text node whose
        // content starts with text.
        if (c instanceof TextComponent t && t.content().startsWith(text)) return color;
        for (Component child : c.children()) {
            TextColor found = colorOf(child, text, color);
            if (found != null) return found;
        }
        // Null when no node holds the text, so a failed match shows up as an assertEquals mismatch
        // rather than an exception.
        return null;
    }

    private static TextColor authorColor(String color) {
        // The walk starts with no inherited colour, so text that no node colours gives null.
        return colorOf(ChatRelay.format(RUNTIME, "Sam", "hi", color), "Sam", null);
    }

    @Test
    void discordAuthorTakesItsHexColourElseGray() {
        assertEquals(TextColor.color(0xFF8800), authorColor("#FF8800"));
        assertEquals(NamedTextColor.GRAY, authorColor("orange"));
        assertEquals(NamedTextColor.GRAY, authorColor(null));
    }

    @Test
    void whitelistAnswersUnknownActionsAndBadNamesAtOnce() {
        // Replies are collected in call order: index 0 answers whitelist_kick, and index 1 answers
        // whitelist_add sent with an empty body.
        List<JsonObject> replies = new ArrayList<>();
        WhitelistService whitelist = new WhitelistService(null, Logger.getLogger("test"));
        whitelist.handle("1", "whitelist_kick", new JsonObject(), replies::add);
        whitelist.handle("2", "whitelist_add", new JsonObject(), replies::add);
        assertEquals("unsupported", replies.get(0).get("error").getAsString());
        assertEquals("invalid_name", replies.get(1).get("error").getAsString());
    }

    @Test
    void anErrorCodeThePluginDoesNotKnowIsShownAsInternal() {
        VirtualTime time = new VirtualTime();
        FakeTransport transport = new FakeTransport();
        // The transport supplier always returns the same FakeTransport, and the clock reads
        // time.now, so the test drives both the connection and the passing of time. Random(1)
        // makes any random choice repeatable.
        BridgeClient client = new BridgeClient(new Settings.Bridge(URI.create("ws://127.0.0.1:1/bridge"),
                "survival", "secret-0123456789", 1, 60, 15, 10, 5), time, () -> transport, Logger.getLogger("test"), () -> time.now, new Random(1), JsonObject::new);
        client.start();
        time.advance(0);
        // Uses the same secret as the settings above.
        transport.open("secret-0123456789", time);
        List<String> said = new ArrayList<>();
        Plugin plugin = new Plugin() {
            @Override public String getName() { return "ServerBridge"; }
            @Override public boolean isEnabled() { return true; }
        };
        // status sends a request over the bridge; the test reads its id from the second sent
        // frame, sent.get(1).
        new LinkService(client, () -> RUNTIME, new Scheduling(plugin)).status(player(said));
        time.advance(0);
        JsonObject response = new JsonObject();
        response.addProperty("type", "response");
        response.addProperty("id", transport.sent.get(1).get("id").getAsString());
        response.addProperty("ok", false);
        // An error code the plugin has no message for, which should be shown with the generic
        // bridge-failure text.
        response.addProperty("error", "database_on_fire");
        // Feeds the response straight into the client's listener, as if it had come from the
        // backend.
        transport.listener.onText(response.toString());
        time.advance(0);
        assertEquals(List.of("[ServerBridge] Something went wrong on the bridge."), said);
    }

    /** A player whose tasks run at once and who keeps what they are sent. */
    private static Player player(List<String> said) {
        return new Player() {
            @Override public String getName() { return "Alex"; }
            @Override public UUID getUniqueId() { return new UUID(0, 1); }
            @Override public int getPing() { return 0; }
            @Override public boolean hasPermission(String name) { return false; }
            @Override public EntityScheduler getScheduler() {
                // Runs the task on the calling thread with a null task handle and returns null;
                // the retired callback is never used.
                return (plugin, task, retired) -> {
                    task.accept(null);
                    return null;
                };
            }
            @Override public void sendMessage(Component message) {
                // Plain-text serialisation drops colours and styles, so the assertions compare
                // only the words.
                said.add(PlainTextComponentSerializer.plainText().serialize(message));
            }
        };
    }
}
