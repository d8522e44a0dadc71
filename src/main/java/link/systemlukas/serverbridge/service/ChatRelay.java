/*
 * Shows Discord chat that arrives over the bridge to everyone on the server, when the settings
 * allow it. fromDiscord checks the toggle, builds the line with format, and broadcasts it through
 * the global region scheduler instead of on the calling thread.
 */
package link.systemlukas.serverbridge.service;

import java.util.function.Supplier;

import link.systemlukas.serverbridge.config.Runtime;
import link.systemlukas.serverbridge.util.Text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;

/** Relays Discord chat into the server. */
public final class ChatRelay {

    private final Supplier<Runtime> runtime;
    private final Scheduling scheduling;

    public ChatRelay(Supplier<Runtime> runtime, Scheduling scheduling) {
        this.runtime = runtime;
        this.scheduling = scheduling;
    }

    public void fromDiscord(String author, String text, String color) {
        // The runtime is fetched once so that the toggle and the formatting use the same settings.
        Runtime rt = runtime.get();
        if (!rt.settings().chat().fromDiscord()) {
            return;
        }
        Component line = format(rt, author, text, color);
        // A null line means the text was empty after cleaning, so nothing is broadcast.
        if (line != null) {
            scheduling.global(() -> Bukkit.getServer().sendMessage(line));
        }
    }

    /** Formats a Discord message line, or {@code null} when nothing is left to say. */
    static Component format(Runtime rt, String author, String text, String color) {
        int max = rt.settings().chat().maxLength();
        // The author name is capped at 32 characters; an empty result is shown as "Discord".
        String safeAuthor = Text.clean(author, 32);
        String safeText = Text.clean(text, max);
        if (safeText.isEmpty()) {
            return null;
        }
        TextColor parsed = NamedTextColor.GRAY;
        // The color is read as a hex string such as "#FF8800"; a null or unparsable value keeps
        // the default gray.
        if (color != null) {
            TextColor custom = TextColor.fromHexString(color);
            if (custom != null) {
                parsed = custom;
            }
        }
        // Author and text are unparsed placeholders, so MiniMessage tags typed in Discord appear
        // literally instead of being applied.
        TagResolver resolver = TagResolver.resolver(
                Placeholder.unparsed("author", safeAuthor.isEmpty() ? "Discord" : safeAuthor),
                Placeholder.unparsed("text", safeText),
                Placeholder.styling("authorcolor", parsed));
        return rt.messages().plain("chat.from-discord", resolver);
    }
}
