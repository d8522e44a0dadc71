/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** The last known name, or null when the server never saw one. */
    String getName();

    UUID getUniqueId();
}
