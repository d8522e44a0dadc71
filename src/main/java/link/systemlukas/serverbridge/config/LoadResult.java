/*
 * Holds the loader's outcome; ok depends only on errors being empty.
 */
package link.systemlukas.serverbridge.config;

import java.util.List;

/**
 * Result of loading the config: either valid settings or the full list of problems.
 */
public record LoadResult(Settings settings, List<String> errors) {
    public boolean ok() {
        return errors.isEmpty();
    }
}
