/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.Plugin;

/** A command that a plugin declares in its plugin.yml. */
public final class PluginCommand extends Command {
    private final Plugin owner;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, Plugin owner) {
        super(name);
        this.usage = usage;
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when it returns false the sender gets the usage from plugin.yml. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            sender.sendMessage(Component.text("Cannot execute /" + label + ": " + owner.getName()
                    + " is not running"));
            return false;
        }
        boolean ok = executor.onCommand(sender, this, label, args);
        if (!ok && usage != null) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
        return ok;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> out = completer == null || !owner.isEnabled()
                ? null : completer.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
