/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** A tree of values; paths name nested keys with dots, such as {@code reconnect.min-seconds}. */
public interface ConfigurationSection {
    /** With deep, the keys of nested sections too, as full paths. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    boolean isConfigurationSection(String path);

    String getString(String path);

    /** The value as text, or def when the path holds nothing. */
    String getString(String path, String def);

    /** The value when it is a number, else def. */
    int getInt(String path, int def);

    /** The value when it is a boolean, else def. */
    boolean getBoolean(String path, boolean def);

    /** The list's text and number items; empty when the path holds no list. */
    List<String> getStringList(String path);

    /** The section at the path, or null when it holds none. */
    ConfigurationSection getConfigurationSection(String path);

    /** A new empty section at the path, replacing what was there. */
    ConfigurationSection createSection(String path);
}
