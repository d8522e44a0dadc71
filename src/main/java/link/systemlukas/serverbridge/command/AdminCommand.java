/*
 * Handles the admin command with two subcommands, status and reload, each behind its own
 * permission. status reads the bridge client's Status and the current server id into message
 * placeholders. reload calls the plugin's reload and reports each returned error line by line. The
 * Runtime is read through a supplier on every call, so the newest settings and messages are used.
 */
package link.systemlukas.serverbridge.command;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import link.systemlukas.serverbridge.ServerBridgePlugin;
import link.systemlukas.serverbridge.bridge.BridgeClient;
import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.util.Messages;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;

/** Admin command: connection status and reload. */
public final class AdminCommand implements TabExecutor {
    private final ServerBridgePlugin plugin;
    private final BridgeClient client;
    private final Supplier<Runtime> runtime;
    private final Supplier<Boolean> streakHook;

    public AdminCommand(ServerBridgePlugin plugin, BridgeClient client, Supplier<Runtime> runtime,
                        Supplier<Boolean> streakHook) {
        this.plugin = plugin;
        this.client = client;
        this.runtime = runtime;
        this.streakHook = streakHook;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages m = runtime.get().messages();
        // With no arguments the command shows status. Locale.ROOT lowercasing makes "STATUS" match
        // on any server locale.
        String sub = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "status" -> {
                if (!sender.hasPermission("serverbridge.admin.status")) {
                    sender.sendMessage(m.plain("no-permission"));
                    return true;
                }
                BridgeClient.Status s = client.status();
                // Placeholder.unparsed inserts values as literal text, so a URL or error text
                // containing tags is not rendered as formatting. An empty lastError is shown as
                // "-".
                sender.sendMessage(m.chat("admin.status",
                        Placeholder.unparsed("state", s.state().name()),
                        Placeholder.unparsed("url", s.url()),
                        Placeholder.unparsed("server", runtime.get().settings().bridge().serverId()),
                        Placeholder.unparsed("error", s.lastError().isEmpty() ? "-" : s.lastError()),
                        Placeholder.unparsed("attempts", String.valueOf(s.attempts())),
                        Placeholder.unparsed("streak", streakHook.get() ? "yes" : "no")));
            }
            case "reload" -> {
                if (!sender.hasPermission("serverbridge.admin.reload")) {
                    sender.sendMessage(m.plain("no-permission"));
                    return true;
                }
                // m was taken before the reload. The success message reads a fresh runtime.get()
                // and so uses the reloaded bundle, while the failure messages use the old bundle
                // m.
                List<String> errors = plugin.reload();
                if (errors.isEmpty()) {
                    sender.sendMessage(runtime.get().messages().chat("admin.reloaded"));
                } else {
                    sender.sendMessage(m.chat("admin.reload-failed",
                            Placeholder.unparsed("count", String.valueOf(errors.size()))));
                    errors.forEach(e -> sender.sendMessage(m.plain("admin.reload-error",
                            Placeholder.unparsed("error", e))));
                }
            }
            // The method always returns true, so Bukkit never prints its own usage text.
            default -> sender.sendMessage(m.chat("admin.usage"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, by prefix. For example, "re" gives [reload] and an
        // empty argument gives both.
        if (args.length != 1) {
            return List.of();
        }
        return List.of("status", "reload").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT)))
                .toList();
    }
}
