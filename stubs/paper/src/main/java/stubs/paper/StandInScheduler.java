/* Stand-in for the Paper server, not the real one: the tasks its main thread runs each tick. */
package stubs.paper;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

/** Global-region and entity tasks; outside Folia both run on the main thread. */
final class StandInScheduler implements GlobalRegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final long period;
        final StandInPlayer owner;
        final Runnable retired;
        long due;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long due, long period,
             StandInPlayer owner, Runnable retired) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.owner = owner;
            this.retired = retired;
        }
    }

    @Override
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return add(plugin, task, 1, 0, null, null);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task,
                                       long initialDelayTicks, long periodTicks) {
        return add(plugin, task, initialDelayTicks, periodTicks, null, null);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> t.plugin == plugin);
    }

    /** A task for delay ticks from now, repeating every period ticks when period is over 0. A
     *  task owned by a player who is gone by then runs retired instead. */
    synchronized ScheduledTask add(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period,
                                   StandInPlayer owner, Runnable retired) {
        if (owner != null && !owner.online) return null;
        Task t = new Task(plugin, body, tick + Math.max(1, delay), period, owner, retired);
        tasks.add(t);
        return t;
    }

    /** Runs on the main thread once a tick. */
    void tick() {
        List<Task> due;
        synchronized (this) {
            tick++;
            due = tasks.stream().filter(t -> t.due <= tick).toList();
        }
        for (Task t : due) {
            synchronized (this) {
                // A task that ran before it may have cancelled this one.
                if (!tasks.contains(t)) continue;
                if (t.period > 0) t.due = tick + t.period;
                else tasks.remove(t);
            }
            try {
                if (t.owner == null || t.owner.online) t.body.accept(t);
                else if (t.retired != null) t.retired.run();
            } catch (RuntimeException e) {
                StandInServer.LOG.log(Level.WARNING, "Task of " + t.plugin.getName() + " failed", e);
            }
        }
    }
}
