/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
