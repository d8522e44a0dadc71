/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package io.papermc.paper.plugin.configuration;

/** What a plugin.yml says of its plugin. */
public interface PluginMeta {
    String getName();

    String getVersion();
}
