/*
 * Answers bridge requests to add, remove or list whitelisted names, replying through the given
 * callback with ok or error responses. Invalid names and unknown actions are answered at once.
 * Reading and changing the whitelist runs on the global region thread. A change dispatches the
 * normal whitelist command, first through a sender that captures its feedback and then, if needed,
 * as the console. Success is judged by reading the whitelist again, not by the command's return
 * value.
 */
package link.systemlukas.serverbridge.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.logging.Logger;

import link.systemlukas.serverbridge.bridge.Protocol;
import link.systemlukas.serverbridge.util.NameValidator;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/** Executes whitelist changes requested over the bridge. */
public final class WhitelistService {

    private final Scheduling scheduling;
    private final Logger log;

    public WhitelistService(Scheduling scheduling, Logger log) {
        this.scheduling = scheduling;
        this.log = log;
    }

    public void handle(String id, String action, JsonObject request, Consumer<JsonObject> reply) {
        switch (action) {
            case "whitelist_add", "whitelist_remove" -> {
                String name = Protocol.str(request, "name");
                // The name is validated before anything is scheduled, because change inserts it
                // directly into a command line.
                if (!NameValidator.isValidName(name)) {
                    reply.accept(Protocol.errorResponse(id, "invalid_name", "Not a valid Minecraft name"));
                    return;
                }
                boolean add = action.equals("whitelist_add");
                // The reply is sent from the global region task; if the plugin is disabled, the
                // task is dropped and no reply is sent.
                scheduling.global(() -> reply.accept(change(id, name, add)));
            }
            case "whitelist_list" -> scheduling.global(() -> {
                JsonArray names = new JsonArray();
                // Entries without a known name are skipped, and the rest are sorted
                // case-insensitively, for example "alex", "Bob", "carl".
                Bukkit.getWhitelistedPlayers().stream()
                        .map(OfflinePlayer::getName)
                        .filter(n -> n != null)
                        .sorted(Comparator.comparing(n -> n.toLowerCase(Locale.ROOT)))
                        .forEach(names::add);
                JsonObject data = new JsonObject();
                data.add("names", names);
                reply.accept(Protocol.okResponse(id, null, data));
            });
            default -> reply.accept(Protocol.errorResponse(id, "unsupported", "Unknown action " + action));
        }
    }

    private JsonObject change(String id, String name, boolean add) {
        boolean was = isWhitelisted(name);
        // Example: an add request for a name already on the list returns "no_change" without
        // running any command.
        if (was == add) {
            return Protocol.errorResponse(id, "no_change",
                    name + (add ? " is already on the whitelist" : " is not on the whitelist"));
        }
        String command = (add ? "whitelist add " : "whitelist remove ") + name;

        // Run the same command an operator would type and capture its feedback.
        StringBuilder feedback = new StringBuilder();
        // Each feedback message is added to the buffer as plain text, separated by a single space.
        CommandSender capture = Bukkit.createCommandSender(component -> {
            if (feedback.length() > 0) {
                feedback.append(' ');
            }
            feedback.append(PlainTextComponentSerializer.plainText().serialize(component));
        });
        boolean ran = Bukkit.dispatchCommand(capture, command);

        // If the capturing sender did not change the whitelist, retry as the console.
        if (isWhitelisted(name) != add) {
            ran = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
        }

        // The result is checked against the actual whitelist, because a dispatched command can run
        // and still leave it unchanged.
        if (isWhitelisted(name) == add) {
            log.info("Whitelist " + (add ? "add " : "remove ") + name + " (requested via the bridge)");
            return Protocol.okResponse(id,
                    feedback.length() > 0 ? feedback.toString() : (add ? "Added " : "Removed ") + name, null);
        }
        log.warning("Whitelist request for " + name + " failed (command ran=" + ran + "): " + feedback);
        return Protocol.errorResponse(id, "failed", feedback.length() > 0 ? feedback.toString() : "Command failed");
    }

    private static boolean isWhitelisted(String name) {
        // Names are compared case-insensitively, and entries with a null name never match.
        return Bukkit.getWhitelistedPlayers().stream()
                .anyMatch(p -> p.getName() != null && p.getName().equalsIgnoreCase(name));
    }
}
