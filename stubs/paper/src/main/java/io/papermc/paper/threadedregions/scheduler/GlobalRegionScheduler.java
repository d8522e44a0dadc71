/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region, the server's main thread outside Folia. */
public interface GlobalRegionScheduler {
    /** Runs the task on the next tick. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task);

    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task,
                                 long initialDelayTicks, long periodTicks);

    void cancelTasks(Plugin plugin);
}
