/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {
    /** Round-trip time to the client in milliseconds. */
    int getPing();

    /** Runs tasks on the thread that owns this player. */
    EntityScheduler getScheduler();
}
