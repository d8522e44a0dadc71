/*
 * A deterministic ScheduledExecutorService for tests. Jobs wait in a priority queue ordered by due
 * time, and nothing runs until the test calls advance. advance moves now to each job's due time as
 * it runs the job, so work it schedules is timed from that moment and runs in the same call if it
 * falls due by the end. Only one-shot and fixed-delay scheduling work; shutdown and termination
 * are no-ops.
 */
package link.systemlukas.serverbridge.bridge;

import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** A single-threaded scheduler on a clock that moves only when the test advances it. */
public final class VirtualTime extends AbstractExecutorService implements ScheduledExecutorService {
    public long now = 1_000_000;
    private long seq;
    private final PriorityQueue<Job> jobs = new PriorityQueue<>();

    private final class Job extends FutureTask<Void> implements ScheduledFuture<Void> {
        long at;
        final long period;
        /**
         * A counter taken when the job is made; it breaks ties between jobs due at the same
         * millisecond, so they run in the order they were scheduled.
         */
        final long order = seq++;

        Job(Runnable r, long at, long period) {
            super(r, null);
            this.at = at;
            this.period = period;
        }

        @Override
        public void run() {
            // A one-shot job runs once. A periodic job goes back into the queue only if
            // runAndReset reports success, so a job that throws or is cancelled stops repeating.
            if (period == 0) {
                super.run();
            } else if (runAndReset()) {
                // now equals this run's due time here, so the next run comes period ms after it;
                // for example, a 15000 ms job that runs at 1000 comes back at 16000.
                at = now + period;
                jobs.add(this);
            }
        }

        @Override
        public long getDelay(TimeUnit unit) {
            // Negative once the job is overdue.
            return unit.convert(at - now, TimeUnit.MILLISECONDS);
        }

        @Override
        public int compareTo(Delayed o) {
            Job j = (Job) o;
            return at != j.at ? Long.compare(at, j.at) : Long.compare(order, j.order);
        }
    }

    /** Runs everything due within the next millis, in time order. */
    public void advance(long millis) {
        long end = now + millis;
        // Jobs added during a run join the queue at once. A job scheduled with delay 0 at time t
        // is due at t, at or before end, so the same call runs it.
        for (Job j; (j = jobs.peek()) != null && j.at <= end; ) {
            jobs.poll();
            now = j.at;
            // Cancelled jobs are still taken off the queue, just not run.
            if (!j.isCancelled()) j.run();
        }
        // now ends at end even when no job was due at that exact time, so later delays count from
        // there.
        now = end;
    }

    @Override
    public void execute(Runnable command) {
        // Nothing runs inline; an executed task waits for the next advance, even advance(0).
        schedule(command, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
        Job j = new Job(command, now + unit.toMillis(delay), 0);
        jobs.add(j);
        return j;
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        Job j = new Job(command, now + unit.toMillis(initialDelay), unit.toMillis(delay));
        jobs.add(j);
        return j;
    }

    @Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
        // Tasks that return a value and fixed-rate timing throw if called.
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    /**
     * No-ops: pending jobs stay queued, and the executor never reports itself shut down or
     * terminated.
     */
    @Override public void shutdown() {}
    @Override public List<Runnable> shutdownNow() { return List.of(); }
    @Override public boolean isShutdown() { return false; }
    @Override public boolean isTerminated() { return false; }
    @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return true; }
}
