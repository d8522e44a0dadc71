/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
