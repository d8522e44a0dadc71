/*
 * Holds validated configuration as nested immutable records for the bridge connection, event
 * toggles, chat forwarding and the link cooldown. ConfigLoader already range-checks the numbers
 * but not the secret, so users of Bridge ask secretUsable first.
 */
package link.systemlukas.serverbridge.config;

import java.net.URI;
import java.util.List;

/**
 * Immutable configuration, as produced by {@link ConfigLoader}.
 *
 * @param language user-facing language code
 */
public record Settings(String language, Bridge bridge, Events events, Chat chat, Link link) {
    /** Placeholder secret that {@link Bridge#secretUsable()} rejects. */
    public static final String PLACEHOLDER_SECRET = "change-me-to-a-long-random-secret";

    public static final int MIN_SECRET_LENGTH = 16;

    public record Bridge(
            URI url,
            String serverId,
            String secret,
            int reconnectMinSeconds,
            int reconnectMaxSeconds,
            int heartbeatSeconds,
            int snapshotSeconds,
            int requestTimeoutSeconds) {

        public boolean secretUsable() {
            // The placeholder is long enough to pass the length test, so it needs the separate
            // equality check. A 15-character secret fails on length alone.
            return secret != null && secret.length() >= MIN_SECRET_LENGTH
                    && !PLACEHOLDER_SECRET.equals(secret);
        }
    }

    public record Events(
            boolean join, boolean quit, boolean death, boolean advancement, boolean chat, boolean streak) {}

    public record Chat(
            boolean toDiscord, boolean fromDiscord, List<String> ignorePrefixes, int maxLength) {}

    public record Link(int cooldownSeconds) {}
}
