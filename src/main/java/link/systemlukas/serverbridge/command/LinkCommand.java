/*
 * Routes a player's link command to LinkService. The unlink flag lets one class serve both the
 * link and unlink commands. Non-players only get the players-only message.
 */
package link.systemlukas.serverbridge.command;

import java.util.function.Supplier;

import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.service.LinkService;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Link command; with {@code unlink} set it removes the link instead. */
public final class LinkCommand implements CommandExecutor {
    private final LinkService links;
    private final Supplier<Runtime> runtime;
    private final boolean unlink;

    public LinkCommand(LinkService links, Supplier<Runtime> runtime, boolean unlink) {
        this.links = links;
        this.runtime = runtime;
        this.unlink = unlink;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage(runtime.get().messages().plain("players-only"));
            return true;
        }
        // Order matters. The unlink flag ignores arguments. No arguments creates a link. A single
        // "status" in any case shows the status. Any other single argument goes to verify as a
        // code, so a code equal to "status" never reaches verify. Two or more arguments print
        // usage.
        if (unlink) {
            links.unlink(p);
        } else if (args.length == 0) {
            links.create(p);
        } else if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            links.status(p);
        } else if (args.length == 1) {
            links.verify(p, args[0]);
        } else {
            p.sendMessage(runtime.get().messages().chat("link.usage"));
        }
        return true;
    }
}
