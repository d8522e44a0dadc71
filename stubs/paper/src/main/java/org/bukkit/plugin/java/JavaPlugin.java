/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Base class of a plugin's main class, the one plugin.yml names as main. */
public abstract class JavaPlugin implements Plugin {
    private PluginMeta meta;
    private URLClassLoader loader;
    private File dataFolder;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the server after it creates the plugin, before onEnable. */
    public final void init(PluginMeta meta, URLClassLoader loader, File dataFolder) {
        this.meta = meta;
        this.loader = loader;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {}

    public void onDisable() {}

    /** Called by the server: true runs onEnable, false runs onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final Logger getLogger() {
        return Logger.getLogger(meta.getName());
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    /** The plugin's own folder, plugins/&lt;name&gt;. */
    public final File getDataFolder() {
        return dataFolder;
    }

    /** One of the commands this plugin's plugin.yml declares, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand c = getServer().getPluginCommand(name);
        return c != null && c.getPlugin() == this ? c : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    /** Copies a file of the plugin's jar into its data folder. */
    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) return;
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("no resource " + path + " in the jar");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Could not save " + path + ": " + e);
        }
    }

    /** A file of the plugin's own jar, or null. */
    public InputStream getResource(String path) {
        try {
            URL url = loader.findResource(path);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }
}
