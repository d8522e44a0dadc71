/*
 * Tests ConfigLoader on YAML built from strings, with an environment given as a map. Every problem
 * is collected into errors in a fixed order, and settings stay null while any error exists. A
 * blank environment value leaves the file's value in place.
 */
package link.systemlukas.serverbridge.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class ConfigLoaderTest {
    private static LoadResult load(String yaml, Map<String, String> env) {
        // A key missing from the map looks up as null, so an empty map acts as an empty
        // environment.
        return ConfigLoader.load(YamlConfiguration.loadConfiguration(new StringReader(yaml)), env::get);
    }

    @Test
    void listsEveryProblemAtOnceAndChecksOnWithTheDefault() {
        LoadResult r = load("""
                bridge:
                  url: localhost:8080/bridge
                  server-id: bad id!
                  reconnect: {min-seconds: 5000, max-seconds: 10}
                chat: {ignore-prefixes: ['!', ''], max-length: 5}
                """, Map.of());
        // min-seconds is taken as its default 1 after the report, so max 10 is no second problem.
        assertEquals(List.of(
                "bridge.url: 'localhost:8080/bridge' must look like ws://host:8080/bridge or wss://host/bridge",
                "bridge.server-id: use 1-32 letters, digits, '_', '-' or '.'",
                "bridge.reconnect.min-seconds: 5000 is out of range (1 to 3600)",
                "chat.max-length: 5 is out of range (16 to 1000)",
                "chat.ignore-prefixes: empty prefixes would block all messages"), r.errors());
        // Any error at all means no Settings object is produced.
        assertNull(r.settings());
    }

    @Test
    void rejectsMaxBelowMinAndAUrlWithoutHost() {
        // 30 and 10 are each in range, so the only reconnect error is their order; 'ws:/bridge'
        // has a scheme but no host.
        assertEquals(List.of("bridge.url: 'ws:/bridge' must look like ws://host:8080/bridge or wss://host/bridge",
                "bridge.reconnect.max-seconds must not be smaller than min-seconds"),
                load("bridge: {url: 'ws:/bridge', reconnect: {min-seconds: 30, max-seconds: 10}}", Map.of()).errors());
    }

    @Test
    void environmentOverridesTheFileUnlessBlank() {
        // The URL and secret come from the environment, while the server-id stays "file" because
        // the environment's " " is blank.
        Settings.Bridge b = load("bridge: {url: 'ws://file:1/bridge', server-id: file, secret: file-secret}",
                Map.of("SERVERBRIDGE_URL", "wss://env.example/bridge", "SERVERBRIDGE_SERVER_ID", " ",
                        "SERVERBRIDGE_SECRET", "env-secret-0123456789")).settings().bridge();
        assertEquals("wss://env.example/bridge", b.url().toString());
        assertEquals("file", b.serverId());
        assertEquals("env-secret-0123456789", b.secret());
    }
}
