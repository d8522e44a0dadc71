package link.systemlukas.serverbridge.service;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Access to Bukkit/Paper from any thread.
 *
 * <p>Every method here hands the work to the scheduler that owns the data
 * instead of assuming the calling thread is the right one.
 */
public final class Scheduling {

    private final Plugin plugin;

    public Scheduling(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Runs on the global region thread. */
    public void global(Runnable task) {
        // After disable, work is dropped quietly instead of being handed to the scheduler.
        if (!plugin.isEnabled()) {
            return;
        }
        Bukkit.getGlobalRegionScheduler().run(plugin, t -> task.run());
    }

    public void globalRepeating(Runnable task, long periodTicks) {
        // The period is in ticks, and the first run comes one period after scheduling.
        Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> task.run(), periodTicks, periodTicks);
    }

    /** Runs on the thread that owns the player's entity. */
    public void forPlayer(Player player, Runnable task) {
        if (!plugin.isEnabled()) {
            return;
        }
        // With a null retired callback, the task is skipped if the player's entity is gone before
        // it runs.
        player.getScheduler().run(plugin, t -> task.run(), null);
    }

    public void cancelAll() {
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }
}
