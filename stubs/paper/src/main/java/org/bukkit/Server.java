/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.audience.ForwardingAudience;
import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** The server; as an audience it reaches every player online and the console. */
public interface Server extends ForwardingAudience {
    PluginManager getPluginManager();

    GlobalRegionScheduler getGlobalRegionScheduler();

    String getMinecraftVersion();

    String getName();

    int getMaxPlayers();

    Player getPlayer(UUID id);

    Collection<? extends Player> getOnlinePlayers();

    double[] getTPS();

    double getAverageTickTime();

    List<World> getWorlds();

    Set<OfflinePlayer> getWhitelistedPlayers();

    CommandSender createCommandSender(Consumer<? super Component> feedback);

    /** The plugin.yml command of that name, or null. */
    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();
}
