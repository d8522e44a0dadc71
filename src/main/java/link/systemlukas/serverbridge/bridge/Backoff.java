package link.systemlukas.serverbridge.bridge;

import java.util.function.DoubleSupplier;

/** Delays between reconnect attempts: {@code min} doubling to {@code max}, each with up to ±20 %
 *  jitter. */
public final class Backoff {

    /**
     * 0.2 means each delay lands between 80 % and 120 % of its base, e.g. base 4000 ms gives 3200
     * to 4800 ms.
     */
    static final double JITTER = 0.2;

    private final long minMillis;
    private final long maxMillis;
    private final DoubleSupplier random;
    private int attempt;

    public Backoff(long minMillis, long maxMillis, DoubleSupplier random) {
        // Zero min would make every shift 0, and max below min would make the doubling
        // meaningless.
        if (minMillis <= 0 || maxMillis < minMillis) {
            throw new IllegalArgumentException("need 0 < min <= max");
        }
        this.minMillis = minMillis;
        this.maxMillis = maxMillis;
        this.random = random;
    }

    /** Delay before the next attempt in ms. Grows exponentially up to {@code max}, plus jitter. */
    public long nextDelayMillis() {
        long base = baseFor(attempt);
        // The counter stops once max is reached, so it never grows without bound during a long
        // outage.
        if (base < maxMillis) attempt++;
        // random must be in [0, 1); this maps it to a factor in [0.8, 1.2).
        double factor = 1 + JITTER * (2 * random.getAsDouble() - 1);
        // At least 1 ms, so a tiny base rounded down never yields a zero delay.
        return Math.max(1, Math.round(base * factor));
    }

    /** Call this after a connection was stable for a while, so the next outage starts small again. */
    public void reset() {
        attempt = 0;
    }

    /** Jumps straight to the longest interval. */
    public void escalateToMax() {
        while (baseFor(attempt) < maxMillis) attempt++;
    }

    private long baseFor(int n) {
        // For any min >= 1, min << 40 is already far beyond any sensible max; the check also keeps
        // n away from the 64-bit shift wrap.
        if (n >= 40) return maxMillis; // shifting would overflow
        long v = minMillis << n;
        // A non-positive result means the shift overflowed; both that and exceeding max clamp to
        // max. Example: min 1000, max 60000, n 6 gives 64000, so 60000.
        return v > 0 && v <= maxMillis ? v : maxMillis;
    }
}
