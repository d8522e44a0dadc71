package link.systemlukas.serverbridge.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin messages, read from lang/messages_*.yml and rendered with MiniMessage.
 */
public final class Messages {

    /**
     * One shared MiniMessage instance serves every Messages object; deserialize is called per
     * message with its own resolvers.
     */
    private static final MiniMessage MM = MiniMessage.miniMessage();

    private final YamlConfiguration active;
    /** bundled English, used for keys missing from the active language */
    private final YamlConfiguration fallback;

    public Messages(YamlConfiguration active, YamlConfiguration fallback) {
        this.active = active;
        this.fallback = fallback;
    }

    public static Messages load(JavaPlugin plugin, String language, Logger log) {
        // copy bundled language files to the data folder if they are not there yet
        for (String bundled : new String[] { "en", "de" }) {
            if (!new File(plugin.getDataFolder(), "lang/messages_" + bundled + ".yml").exists())
                plugin.saveResource("lang/messages_" + bundled + ".yml", false);
        }
        // The bundled English is read from the jar, not the data folder, so edits to the copied
        // English file never change the fallback.
        YamlConfiguration fallback = bundled(plugin, "en");
        // With no file for the language, active and fallback are the same English config.
        YamlConfiguration active = fallback;
        File file = new File(plugin.getDataFolder(), "lang/messages_" + language + ".yml");
        if (file.exists()) {
            active = YamlConfiguration.loadConfiguration(file);
            // Only leaf keys are checked; section keys are skipped because the section itself
            // holds no text.
            for (String key : fallback.getKeys(true))
                if (!fallback.isConfigurationSection(key) && !active.contains(key))
                    log.warning("lang/messages_" + language + ".yml: missing key '" + key
                        + "', using English text");
        } else {
            log.warning("Language file lang/messages_" + language + ".yml not found, using English");
        }
        return new Messages(active, fallback);
    }

    private static YamlConfiguration bundled(JavaPlugin plugin, String language) {
        try (Reader r = new InputStreamReader(
                plugin.getResource("lang/messages_" + language + ".yml"), StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(r);
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("bundled language file missing: " + language, e);
        }
    }

    /** Raw MiniMessage source for the key, falling back to English, or a red placeholder if it is missing. */
    public String raw(String key) {
        String v = active.getString(key);
        if (v == null)
            v = fallback.getString(key);
        // The placeholder keeps a missing key visible in chat instead of rendering an empty
        // message.
        return v == null ? "<red>[missing: " + key + "]</red>" : v;
    }

    /** Renders the message without the prefix. */
    public Component plain(String key, TagResolver... resolvers) {
        return MM.deserialize(raw(key), resolvers);
    }

    /** Renders the message with the raw "prefix" message prepended. */
    public Component chat(String key, TagResolver... resolvers) {
        // The prefix and the message are joined before parsing, so tags opened in the prefix carry
        // into the message and resolvers apply to both.
        return MM.deserialize(raw("prefix") + raw(key), resolvers);
    }
}
