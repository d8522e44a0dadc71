/*
 * Turns a Bukkit config section into either a Settings record or a list of messages. Each value is
 * read with a default and checked. A failure adds a message and falls back to the default, so
 * checking continues. Settings are built only when no messages were collected, so a LoadResult
 * never holds both. env is a lookup passed in by the caller, and a non-blank value from it
 * overrides the file.
 */
package link.systemlukas.serverbridge.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Config loading and validation: a Bukkit section in, a typed result out.
 *
 * Environment variables override file values: {@code SERVERBRIDGE_URL},
 * {@code SERVERBRIDGE_SERVER_ID}, and {@code SERVERBRIDGE_SECRET}.
 *
 * Every problem is collected rather than raised on the first one, so a broken config shows the admin
 * everything to fix at once.
 */
public final class ConfigLoader {
    /**
     * The id is 1 to 32 letters, digits, '_', '-' or '.'.
     */
    private static final Pattern SERVER_ID = Pattern.compile("[A-Za-z0-9_.-]{1,32}");
    private static final Pattern LANGUAGE = Pattern.compile("[a-z]{2,8}");

    private ConfigLoader() {}

    public static LoadResult load(ConfigurationSection c, UnaryOperator<String> env) {
        List<String> errors = new ArrayList<>();

        // Trimming and lowercasing happen before the match, so " DE " is accepted as "de".
        String language = c.getString("language", "en").trim().toLowerCase(Locale.ROOT);
        if (!LANGUAGE.matcher(language).matches()) {
            errors.add("language: '" + language + "' is not a language code such as en or de");
        }

        // Missing sections are created empty, so the reads below get their defaults instead of
        // failing on null.
        ConfigurationSection b = section(c, "bridge");
        String urlText = firstNonBlank(env.apply("SERVERBRIDGE_URL"), b.getString("url", ""));
        URI url = null;
        try {
            // url stays null only on a syntax error, and that path always adds an error, so a
            // Bridge is never built with a null url. The default "" parses but has no scheme, so
            // it is reported.
            url = new URI(urlText.trim());
            String scheme = url.getScheme();
            // A URI such as "ws:/bridge" has the right scheme but no host, and is rejected.
            if (scheme == null || (!scheme.equals("ws") && !scheme.equals("wss")) || url.getHost() == null) {
                errors.add("bridge.url: '" + urlText + "' must look like ws://host:8080/bridge or wss://host/bridge");
            }
        } catch (URISyntaxException e) {
            errors.add("bridge.url: '" + urlText + "' is not a valid URL");
        }

        String serverId = firstNonBlank(env.apply("SERVERBRIDGE_SERVER_ID"), b.getString("server-id", "survival"))
                .trim();
        if (!SERVER_ID.matcher(serverId).matches()) {
            errors.add("bridge.server-id: use 1-32 letters, digits, '_', '-' or '.'");
        }

        // The secret is not validated here: an empty or placeholder secret still loads, and
        // Bridge.secretUsable judges it later.
        String secret = firstNonBlank(env.apply("SERVERBRIDGE_SECRET"), b.getString("secret", "")).trim();

        // range returns the default for an out-of-range value, so the min/max check below still
        // compares numbers. For example, min 5000 is reported and then taken as 1.
        int min = range(b, "reconnect.min-seconds", 1, 1, 3600, errors, "bridge.");
        int max = range(b, "reconnect.max-seconds", 60, 1, 3600, errors, "bridge.");
        if (max < min) {
            errors.add("bridge.reconnect.max-seconds must not be smaller than min-seconds");
        }
        int heartbeat = range(b, "heartbeat-seconds", 15, 5, 300, errors, "bridge.");
        int snapshot = range(b, "snapshot-interval-seconds", 10, 2, 600, errors, "bridge.");
        int timeout = range(b, "request-timeout-seconds", 10, 2, 60, errors, "bridge.");

        ConfigurationSection e = section(c, "events");
        Settings.Events events = new Settings.Events(
                e.getBoolean("join", true),
                e.getBoolean("quit", true),
                e.getBoolean("death", true),
                e.getBoolean("advancement", true),
                e.getBoolean("chat", true),
                e.getBoolean("streak", true));

        ConfigurationSection ch = section(c, "chat");
        int maxLength = range(ch, "max-length", 256, 16, 1000, errors, "chat.");
        List<String> prefixes = new ArrayList<>();
        for (String p : ch.getStringList("ignore-prefixes")) {
            if (p == null || p.isEmpty()) {
                // Every message starts with the empty string, so one empty prefix would match
                // everything.
                errors.add("chat.ignore-prefixes: empty prefixes would block all messages");
            } else {
                prefixes.add(p);
            }
        }
        Settings.Chat chat = new Settings.Chat(
                ch.getBoolean("to-discord", true),
                ch.getBoolean("from-discord", true),
                List.copyOf(prefixes),
                maxLength);

        ConfigurationSection link = section(c, "link");
        // A value of 0 is allowed, meaning no cooldown.
        int cooldown = range(link, "cooldown-seconds", 3, 0, 300, errors, "link.");

        if (!errors.isEmpty()) {
            return new LoadResult(null, List.copyOf(errors));
        }
        Settings.Bridge bridge = new Settings.Bridge(
                url, serverId, secret, min, max, heartbeat, snapshot, timeout);
        return new LoadResult(
                new Settings(language, bridge, events, chat, new Settings.Link(cooldown)),
                List.of());
    }

    private static ConfigurationSection section(ConfigurationSection c, String name) {
        ConfigurationSection s = c.getConfigurationSection(name);
        return s != null ? s : c.createSection(name);
    }

    private static int range(ConfigurationSection s, String key, int def, int lo, int hi,
                             List<String> errors, String prefix) {
        int v = s.getInt(key, def);
        if (v < lo || v > hi) {
            errors.add(prefix + key + ": " + v + " is out of range (" + lo + " to " + hi + ")");
            return def;
        }
        return v;
    }

    private static String firstNonBlank(String a, String b) {
        // a wins only when it is non-null and not blank. A null b gives "", so the callers' trim
        // never sees null.
        return a != null && !a.isBlank() ? a : b == null ? "" : b;
    }
}
