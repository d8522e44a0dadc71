package link.systemlukas.serverbridge.config;

import link.systemlukas.serverbridge.util.Messages;

/** Immutable runtime view: validated settings plus the matching message bundle. */
public record Runtime(Settings settings, Messages messages) {}
