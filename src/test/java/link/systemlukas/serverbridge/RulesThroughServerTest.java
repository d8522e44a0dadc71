package link.systemlukas.serverbridge;

import static link.systemlukas.serverbridge.Harness.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.paper.StandInServer;

/** The rules of the game listener and the link cooldown, through the running plug-in. */
class RulesThroughServerTest {
    @TempDir
    Path dir;

    @Test
    void chatSkipsIgnoredPrefixesOnTheCleanedTextAndCancelledChatAndHiddenAdvancementsStayQuiet() throws Exception {
        try (Harness h = Harness.start(dir, "ignore-prefixes: []", "ignore-prefixes: ['!']")) {
            h.ready();
            Bukkit.getPluginManager().registerEvent(AsyncChatEvent.class, new Listener() { }, EventPriority.LOWEST,
                    (l, e) -> ((AsyncChatEvent) e).setCancelled(PlainTextComponentSerializer.plainText()
                            .serialize(((AsyncChatEvent) e).message()).contains("muted")),
                    Bukkit.getPluginManager().getPlugin("ServerBridge"), false);
            h.run("join Alex", "chat Alex \u0007 !quiet", "chat Alex muted words");
            h.server.submit(() -> Bukkit.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(
                    Bukkit.getOnlinePlayers().iterator().next(), () -> new StandInServer.Display(
                            Component.text("Secret"), Component.empty(), true, true)))).get();
            h.run("chat Alex done");
            await(h.backendOut, "event chat Alex \"done\"");
            assertEquals(List.of("event join Alex", "event chat Alex \"done\""),
                    h.backendOut.stream().filter(l -> l.startsWith("event")).toList());
        }
    }

    @Test
    void aMistypedCodeDoesNotStartTheCooldownButAnyRequestDoes() throws Exception {
        try (Harness h = Harness.start(dir, "cooldown-seconds: 3", "cooldown-seconds: 60")) {
            h.ready();
            h.run("join Alex", "as Alex link 12", "as Alex link", "as Alex link status");
            await(h.serverOut, "[Alex] [ServerBridge] That code is not valid.");
            await(h.serverOut, "[Alex] [ServerBridge] Your link code is");
            await(h.serverOut, "[Alex] [ServerBridge] Please wait a moment before trying again.");
        }
    }
}
