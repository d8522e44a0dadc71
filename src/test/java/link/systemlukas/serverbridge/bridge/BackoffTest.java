/*
 * Checks Backoff with a fixed random source: doubling from the minimum up to the cap, reset,
 * escalation, and the jitter bounds.
 */
package link.systemlukas.serverbridge.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BackoffTest {
    @Test
    void doublesUpToMaxAndStartsAgainAfterReset() {
        Backoff b = new Backoff(1000, 5000, () -> 0.5);
        assertEquals(1000, b.nextDelayMillis());
        assertEquals(2000, b.nextDelayMillis());
        assertEquals(4000, b.nextDelayMillis());
        assertEquals(5000, b.nextDelayMillis());
        assertEquals(5000, b.nextDelayMillis());
        b.reset();
        assertEquals(1000, b.nextDelayMillis());
        b.escalateToMax();
        assertEquals(5000, b.nextDelayMillis());
    }

    @Test
    void jitterStaysWithinTwentyPercent() {
        // A random value of 0.0 gives 0.8 times the delay and one near 1.0 gives 1.2 times, so the
        // 0.5 above leaves it unchanged.
        assertEquals(800, new Backoff(1000, 5000, () -> 0.0).nextDelayMillis());
        assertEquals(1200, new Backoff(1000, 5000, () -> 0.999999).nextDelayMillis());
    }
}
