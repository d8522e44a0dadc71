/*
 * Turns player join, quit, death, advancement and chat events into bridge "event" messages. Each
 * kind is gated by its own switch, read from the current runtime settings on every event, so
 * reloaded settings take effect without re-registering. Join and quit also queue a player snapshot
 * whether or not their switch is on, and quit clears the player's link cooldown entry. All
 * handlers run at MONITOR priority, so they see the event's final outcome. Components are
 * flattened to plain text and trimmed with Text.clean before they are sent.
 */
package link.systemlukas.serverbridge.listener;

import com.google.gson.JsonObject;

import io.papermc.paper.advancement.AdvancementDisplay;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.function.Supplier;

import link.systemlukas.serverbridge.bridge.BridgeClient;
import link.systemlukas.serverbridge.bridge.Protocol;
import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.config.Settings;
import link.systemlukas.serverbridge.service.LinkService;
import link.systemlukas.serverbridge.service.SnapshotService;
import link.systemlukas.serverbridge.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Converts Bukkit events into bridge {@code event} messages. */
public final class GameListener implements Listener {

    /**
     * One shared serializer strips all styling, so only the visible text of a component reaches
     * the bridge.
     */
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final BridgeClient client;
    private final Supplier<Runtime> runtime;
    private final SnapshotService snapshots;
    private final LinkService links;

    public GameListener(BridgeClient client, Supplier<Runtime> runtime,
                        SnapshotService snapshots, LinkService links) {
        this.client = client;
        this.runtime = runtime;
        this.snapshots = snapshots;
        this.links = links;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent e) {
        if (events().join()) {
            send("join", e.getPlayer(), null, null);
        }
        // The snapshot is queued even when join events are switched off; null means no player is
        // excluded from it.
        snapshots.sendSoon(null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent e) {
        if (events().quit()) {
            send("quit", e.getPlayer(), null, null);
        }
        // Dropping the cooldown entry keeps the link service's map limited to players who are or
        // were recently online.
        links.forget(e.getPlayer().getUniqueId());
        // Exclude the leaver from the snapshot explicitly.
        snapshots.sendSoon(e.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent e) {
        if (!events().death()) {
            return;
        }
        Component msg = e.deathMessage();
        // With no death message the text falls back to "<name> died"; either form is capped at 256
        // characters.
        String text = msg == null ? e.getPlayer().getName() + " died" : PLAIN.serialize(msg);
        send("death", e.getPlayer(), Text.clean(text, 256), null);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent e) {
        if (!events().advancement()) {
            return;
        }
        AdvancementDisplay display = e.getAdvancement().getDisplay();
        // Advancements that are not announced in chat are skipped as well, not only hidden ones or
        // ones without a display.
        if (display == null || !display.doesAnnounceToChat() || display.isHidden()) {
            return; // recipes and hidden advancements stay quiet
        }
        JsonObject extra = new JsonObject();
        // The description goes in the extra object, capped at 256 characters; the title becomes
        // the event text, capped at 128.
        extra.addProperty("description", Text.clean(PLAIN.serialize(display.description()), 256));
        send("advancement", e.getPlayer(),
                Text.clean(PLAIN.serialize(display.title()), 128), extra);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChat(AsyncChatEvent e) {
        // Settings are read once here so the toggle, length limit and prefix list all come from
        // the same snapshot.
        Settings settings = runtime.get().settings();
        if (!events().chat() || !settings.chat().toDiscord()) {
            return;
        }
        String text = Text.clean(PLAIN.serialize(e.message()), settings.chat().maxLength());
        // A message that is empty after cleaning and trimming is not sent.
        if (text.isEmpty()) {
            return;
        }
        // Prefixes are matched case-sensitively against the cleaned text; for example, the prefix
        // "!" drops "!help".
        for (String prefix : settings.chat().ignorePrefixes()) {
            if (text.startsWith(prefix)) {
                return;
            }
        }
        send("chat", e.getPlayer(), text, null);
    }

    private Settings.Events events() {
        return runtime.get().settings().events();
    }

    /**
     * The timestamp is epoch milliseconds, and the player is identified by UUID string and name;
     * text and extra may be null.
     */
    private void send(String kind, Player p, String text, JsonObject extra) {
        client.send(Protocol.event(kind, System.currentTimeMillis(),
                Protocol.player(p.getUniqueId().toString(), p.getName()), text, extra));
    }
}
