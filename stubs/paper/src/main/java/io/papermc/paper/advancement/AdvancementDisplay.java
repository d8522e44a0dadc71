/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    boolean doesAnnounceToChat();

    boolean isHidden();

    Component title();

    Component description();
}
