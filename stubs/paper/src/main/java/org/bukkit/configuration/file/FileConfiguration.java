/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/** A configuration read from a file. */
public abstract class FileConfiguration extends MemorySection {}
