/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread that owns one entity. */
public interface EntityScheduler {
    /**
     * Runs the task on the next tick. Should the entity be gone by then, retired runs instead
     * (when not null). Returns null when the entity is already gone.
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
