/*
 * Handles the player side of linking a Minecraft account to a Discord account. Each command first
 * passes a per-player cooldown, then sends a request over the bridge. The response or error is
 * turned into a chat message and delivered through the player's own scheduler. The cooldown map is
 * the only mutable state; quitting players are removed from it. Status changes pushed by the
 * backend become messages for the matching online player.
 */
package link.systemlukas.serverbridge.service;

import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import link.systemlukas.serverbridge.bridge.BridgeClient;
import link.systemlukas.serverbridge.bridge.BridgeException;
import link.systemlukas.serverbridge.bridge.Protocol;
import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.util.NameValidator;
import link.systemlukas.serverbridge.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Player side of the account handshake, with a light abuse cooldown. */
public final class LinkService {

    private final BridgeClient client;
    private final Supplier<Runtime> runtime;
    private final Scheduling scheduling;
    /**
     * Epoch milliseconds of each player's last accepted action, keyed by UUID; forget removes a
     * player's entry.
     */
    private final Map<UUID, Long> lastUse = new ConcurrentHashMap<>();

    /**
     * Turns a successful response's data object into the message for the player; ask passes an
     * empty object when data is missing.
     */
    private interface Renderer {
        Component render(JsonObject data);
    }

    public LinkService(BridgeClient client, Supplier<Runtime> runtime, Scheduling scheduling) {
        this.client = client;
        this.runtime = runtime;
        this.scheduling = scheduling;
    }

    public void forget(UUID player) {
        lastUse.remove(player);
    }

    public void create(Player p) {
        if (!allowed(p)) {
            return;
        }
        ask(p, "link_create", null, data -> {
            // Minutes are rounded up with a minimum of 1: 600 seconds gives 10, 61 gives 2, and 0
            // gives 1.
            int seconds = Protocol.intOr(data, "expiresInSec", 600);
            // The code is reduced to upper-case letters and digits, because it goes into a parsed
            // placeholder where markup would otherwise be interpreted.
            String code = sanitizeCode(Protocol.str(data, "code"));
            return runtime.get().messages().chat("link.code",
                    Placeholder.parsed("code", code),
                    Placeholder.unparsed("minutes", String.valueOf(Math.max(1, (seconds + 59) / 60))));
        });
    }

    public void verify(Player p, String code) {
        // The code format is checked before the cooldown, so a mistyped code does not use up the
        // player's window.
        if (!NameValidator.isValidCode(code)) {
            p.sendMessage(runtime.get().messages().chat("link.error.invalid_code"));
            return;
        }
        if (!allowed(p)) {
            return;
        }
        // The code is upper-cased so that a lowercase entry is sent in the same form as an
        // upper-case one.
        ask(p, "link_verify", code.toUpperCase(Locale.ROOT),
                data -> runtime.get().messages().chat("link.success",
                        Placeholder.unparsed("discord", Text.clean(Protocol.str(data, "discordName"), 40))));
    }

    public void unlink(Player p) {
        if (!allowed(p)) {
            return;
        }
        ask(p, "unlink", null, data -> runtime.get().messages().chat("link.unlinked"));
    }

    public void status(Player p) {
        if (!allowed(p)) {
            return;
        }
        ask(p, "link_status", null,
                data -> Protocol.bool(data, "linked")
                        ? runtime.get().messages().chat("link.status-linked",
                                Placeholder.unparsed("discord", Text.clean(Protocol.str(data, "discordName"), 40)))
                        : runtime.get().messages().chat("link.status-unlinked"));
    }

    private void ask(Player p, String action, String code, Renderer ok) {
        JsonObject who = Protocol.player(p.getUniqueId().toString(), p.getName());
        // The callback runs on whatever thread completes the future, which is why delivery goes
        // through forPlayer.
        client.request(action, who, code).whenComplete((response, error) -> {
            Runtime rt = runtime.get();
            Component out;
            if (error == null) {
                JsonObject data = Protocol.obj(response, "data");
                out = ok.render(data == null ? new JsonObject() : data);
            } else {
                // The cause is unwrapped because the failure may arrive wrapped; a BridgeException
                // carries the backend's error code.
                Throwable cause = error.getCause() != null ? error.getCause() : error;
                String key = cause instanceof BridgeException be
                        ? be.code() : "internal";
                // knownError maps any code outside its fixed list to "internal", so the backend
                // cannot choose an arbitrary message key.
                out = rt.messages().chat("link.error." + knownError(key));
            }
            scheduling.forPlayer(p, () -> p.sendMessage(out));
        });
    }

    private static String knownError(String code) {
        return switch (code) {
            case "invalid_code", "expired", "already_linked", "not_linked",
                 "rate_limited", "offline", "timeout", "bad_request" -> code;
            default -> "internal";
        };
    }

    private static String sanitizeCode(String code) {
        return code == null ? "" : code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    /** One action per player per cooldown window. */
    private boolean allowed(Player p) {
        // The setting is in seconds and is converted to milliseconds; a value of 0 lets every
        // action through.
        long cooldown = runtime.get().settings().link().cooldownSeconds() * 1000L;
        long now = System.currentTimeMillis();
        Long last = lastUse.get(p.getUniqueId());
        // Example: with a 5 s cooldown, last use at 10000 and now at 13000, the gap is 3000 <
        // 5000, so the action is refused. A refused attempt does not restart the window.
        if (last != null && now - last < cooldown) {
            p.sendMessage(runtime.get().messages().chat("link.error.cooldown"));
            return false;
        }
        // The time is recorded before the request is sent, so failed requests count toward the
        // cooldown too.
        lastUse.put(p.getUniqueId(), now);
        return true;
    }

    /** Status changes pushed over the bridge. */
    public void onLinked(JsonObject msg) {
        // Pushes for players who are not online on this server are ignored.
        Player p = playerOf(msg);
        if (p != null) {
            Component c = runtime.get().messages().chat("link.success",
                    Placeholder.unparsed("discord", Text.clean(Protocol.str(msg, "discordName"), 40)));
            scheduling.forPlayer(p, () -> p.sendMessage(c));
        }
    }

    public void onUnlinked(JsonObject msg) {
        Player p = playerOf(msg);
        if (p != null) {
            Component c = runtime.get().messages().chat("link.unlinked");
            scheduling.forPlayer(p, () -> p.sendMessage(c));
        }
    }

    private static Player playerOf(JsonObject msg) {
        JsonObject who = Protocol.obj(msg, "player");
        String uuid = Protocol.str(who, "uuid");
        if (uuid == null) {
            return null;
        }
        // A malformed UUID string yields null instead of throwing back into the bridge handler.
        try {
            return Bukkit.getPlayer(UUID.fromString(uuid));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
