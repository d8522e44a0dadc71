package link.systemlukas.serverbridge;

import static link.systemlukas.serverbridge.Harness.await;
import static link.systemlukas.serverbridge.Harness.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import link.systemlukas.serverbridge.config.Settings;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, through the plug-in as the stand-in server runs it. */
class JobsTest {
    /**
     * JUnit gives each test its own empty folder, so a config.yml edited in one test never reaches
     * another.
     */
    @TempDir
    Path dir;

    /**
     * Keeps the lines that start with start, in arrival order, so "event" or "response" lines can
     * be compared without the connect and log lines around them.
     */
    private static List<String> lines(List<String> out, String start) {
        return out.stream().filter(l -> l.startsWith(start)).toList();
    }

    @Test
    void firstStartWritesItsFilesAndABrokenConfigKeepsThePluginOff() throws Exception {
        // Harness.fresh writes no config, so the first run must create config.yml and both message
        // files itself; it ends idle because the bundled secret is still the placeholder.
        Path data = dir.resolve("plugins/ServerBridge");
        try (Harness h = Harness.fresh(dir)) {
            await(h.log, "ServerBridge is idle");
        }
        // Checked after the first server has stopped, so the files are on disk and not just in
        // memory.
        for (String file : List.of("config.yml", "lang/messages_en.yml", "lang/messages_de.yml")) {
            assertTrue(Files.exists(data.resolve(file)), file);
        }
        Path config = data.resolve("config.yml");
        // Both edits break a rule: heartbeat 1 is below the range of 5 to 300, and "bad id!" has a
        // space and a '!'. That gives the count of 2 awaited below.
        Files.writeString(config, Files.readString(config).replace("heartbeat-seconds: 15", "heartbeat-seconds: 1")
                .replace("server-id: survival", "server-id: bad id!"));
        try (Harness h = Harness.fresh(dir)) {
            await(h.log, "config.yml has 2 problem(s), ServerBridge stays off:");
            await(h.log, "  bridge.server-id: use 1-32 letters");
            await(h.log, "  bridge.heartbeat-seconds: 1 is out of range (5 to 300)");
            // The command still answers while the plug-in is off, but it only says that
            // ServerBridge is not running.
            h.run("serverbridge");
            await(h.serverOut, "[console] Cannot execute /serverbridge: ServerBridge is not running");
            assertFalse(Bukkit.getPluginManager().getPlugin("ServerBridge").isEnabled());
        }
    }

    @Test
    void connectsWithTheHandshakeButStaysIdleWithThePlaceholderSecret() throws Exception {
        // Harness swapped the placeholder for SECRET and pointed the URL at the backend's loopback
        // port, so the handshake succeeds under the bundled server-id 'survival'.
        try (Harness h = Harness.start(dir)) {
            await(h.log, "Connected to the backend at ws://127.0.0.1:" + h.port + "/bridge as 'survival'");
            await(h.backendOut, "Server 'survival' connected");
            h.run("serverbridge status");
            await(h.serverOut, "[console] [ServerBridge] State: READY");
        }
        // This pair is applied before Harness swaps in the test secret, so the placeholder no
        // longer matches and the test secret never gets in. The plug-in stays STOPPED with 0
        // attempts. The "idle" subfolder keeps the first server's files out of this run.
        try (Harness h = Harness.start(dir.resolve("idle"), Settings.PLACEHOLDER_SECRET, "placeholder")) {
            await(h.log, "ServerBridge is idle");
            h.run("serverbridge status");
            await(h.serverOut, "State: STOPPED | URL: ws://127.0.0.1:" + h.port
                    + "/bridge | Server: survival | Last error: secret not configured | Attempts: 0");
        }
    }

    @Test
    void sendsGameEventsThatAreSwitchedOn() throws Exception {
        // Turns quit events off and makes chat starting with '!' ignored.
        try (Harness h = Harness.start(dir, "quit: true", "quit: false", "ignore-prefixes: []", "ignore-prefixes: ['!']")) {
            h.ready();
            // The expected list traces these lines. The double space in "hello  there" collapses
            // to one, "!secret" is skipped, and a bare "die" gets the text "Alex died". An
            // advancement with no title sends nothing, and quit is off.
            h.run("join Alex", "chat Alex hello  there", "chat Alex !secret", "die Alex", "die Alex Alex fell",
                    "advancement Alex Stone Age", "advancement Alex", "quit Alex", "join Bob");
            // Bob's join is the last line sent, and the test relies on events arriving in order,
            // so once it shows up the whole list is in.
            await(h.backendOut, "event join Bob");
            assertEquals(List.of("event join Alex", "event chat Alex \"hello there\"", "event death Alex \"Alex died\"",
                    "event death Alex \"Alex fell\"", "event advancement Alex \"Stone Age\" {\"description\":\"\"}",
                    "event join Bob"), lines(h.backendOut, "event"));
        }
    }

    @Test
    void sendsSnapshotsWithoutThePlayerLeaving() throws Exception {
        // A 2 second interval lets a timer-driven snapshot appear inside the 5 second wait at the
        // end.
        try (Harness h = Harness.start(dir, "snapshot-interval-seconds: 10", "snapshot-interval-seconds: 2")) {
            h.ready();
            h.run("join Alex");
            await(h.backendOut, "snapshot players=[Alex]");
            // After Alex quits, the next snapshot lists only Bob, so a leaving player is already
            // left out of it.
            h.run("join Bob", "quit Alex");
            String last = await(h.backendOut, "snapshot players=[Bob]");
            assertTrue(last.matches("snapshot players=\\[Bob] max=20 tps=\\[[\\d.]+,[\\d.]+,[\\d.]+] mspt=[\\d.]+ world=world"), last);
            // The count is taken and then only time passes, with no game event, so any growth must
            // come from the periodic timer.
            int count = lines(h.backendOut, "snapshot").size();
            assertTrue(until(5000, () -> lines(h.backendOut, "snapshot").size() > count), "no periodic snapshot");
        }
    }

    @Test
    void showsDiscordChatInGameUnlessSwitchedOff() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.ready();
            h.run("join Alex");
            // The backend's chat carries a colour and a double space. Only the collapsed text
            // reaches each online player and the console.
            h.backend.console("chat #FF8800 Sam hi  all");
            await(h.serverOut, "[Alex] [Discord] Sam: hi all");
            await(h.serverOut, "[console] [Discord] Sam: hi all");
            Path config = dir.resolve("plugins/ServerBridge/config.yml");
            // Turns Discord chat off on disk; it takes effect only after the reload below.
            Files.writeString(config, Files.readString(config).replace("from-discord: true", "from-discord: false"));
            h.run("serverbridge reload");
            h.backend.console("chat Sam not shown");
            // The whitelist request goes out after the chat, and the test relies on its answer
            // coming after the chat was handled. So once "response w-1 ok" is seen, the absence of
            // "not shown" proves the chat was dropped.
            h.backend.console("whitelist list");
            await(h.backendOut, "response w-1 ok");
            assertFalse(h.serverOut.stream().anyMatch(l -> l.contains("not shown")));
        }
    }

    @Test
    void changesTheWhitelistForTheBackend() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.ready();
            for (String line : List.of("add Alex", "add Alex", "add bad name!", "list", "remove Alex", "list")) {
                // The backend numbers these requests w-1 to w-6 in the order sent.
                h.backend.console("whitelist " + line);
            }
            // Waits for the last request that is answered on the main thread. The list is then
            // sorted, because w-3 can arrive before the earlier ones.
            await(h.backendOut, "response w-6");
            // invalid_name is answered at once, the others from the main thread.
            assertEquals(List.of("response w-1 ok: Added Alex to the whitelist",
                    "response w-2 error no_change: Alex is already on the whitelist",
                    "response w-3 error invalid_name: Not a valid Minecraft name",
                    "response w-4 ok {\"names\":[\"Alex\"]}",
                    "response w-5 ok: Removed Alex from the whitelist",
                    "response w-6 ok {\"names\":[]}"), lines(h.backendOut, "response").stream().sorted().toList());
        }
    }

    @Test
    void linksAndUnlinksAnAccount() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.ready();
            // Harness set the cooldown to 0, so the repeated link commands in this test are never
            // throttled.
            h.run("join Alex", "as Alex link");
            await(h.serverOut, "[Alex] [ServerBridge] Your link code is ");
            await(h.serverOut, "within 10 minute(s)");
            h.backend.console("code kim");
            // The backend prints "Code for kim: <code>", so the fourth space-separated word is the
            // code.
            String code = await(h.backendOut, "Code for kim: ").split(" ")[3];
            // Lowercasing the code checks that codes are accepted in any case.
            h.run("as Alex link " + code.toLowerCase());
            await(h.serverOut, "[Alex] [ServerBridge] Your account is now linked with kim.");
            h.run("as Alex link status");
            await(h.serverOut, "[Alex] [ServerBridge] Your account is linked with kim.");
            h.run("as Alex unlink");
            await(h.serverOut, "[Alex] [ServerBridge] Your account is no longer linked with Discord.");
            // A second unlink on an account that is no longer linked gets its own message, not an
            // error.
            h.run("as Alex unlink");
            await(h.serverOut, "[Alex] [ServerBridge] Your account is not linked.");
            // Two arguments give the player the usage text, while a bare "link" from the console
            // is refused because it is not a player.
            h.run("as Alex link a b", "link");
            await(h.serverOut, "[Alex] [ServerBridge] Usage: /link, /link <code>, /link status");
            await(h.serverOut, "[console] Only players can use this command.");
        }
    }

    @Test
    void tellsAnOnlinePlayerOfLinksMadeOrRemovedOnDiscord() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.ready();
            h.run("join Alex", "as Alex link");
            // Takes the single word between " is " and the following "." in the player's message,
            // which is the issued code.
            String code = await(h.serverOut, "Your link code is ").replaceAll(".* is (\\w+)\\..*", "$1");
            // Confirming and unlinking happen on the backend side, and the online player is told
            // of each.
            h.backend.console("confirm " + code + " sam#1");
            await(h.serverOut, "[Alex] [ServerBridge] Your account is now linked with sam#1.");
            h.backend.console("unlink sam#1");
            await(h.serverOut, "[Alex] [ServerBridge] Your account is no longer linked with Discord.");
        }
    }

    @Test
    void adminStatusAndReload() throws Exception {
        try (Harness h = Harness.start(dir)) {
            h.ready();
            // Alex is not op yet, so status is refused.
            h.run("join Alex", "as Alex serverbridge status");
            await(h.serverOut, "[Alex] You do not have permission to do that.");
            // Alex is now op. A bare /serverbridge shows status, tab after "re" completes to
            // "reload", and an unknown subcommand shows usage.
            h.run("op Alex", "as Alex serverbridge", "tab Alex serverbridge re", "serverbridge foo");
            // Attempts: 1 means the first connect succeeded; Streak hook: no because no
            // StreakRewards plug-in is loaded here.
            await(h.serverOut, "[Alex] [ServerBridge] State: READY | URL: ws://127.0.0.1:" + h.port
                    + "/bridge | Server: survival | Last error: - | Attempts: 1 | Streak hook: no");
            await(h.serverOut, "[Alex] completions: reload");
            await(h.serverOut, "[console] [ServerBridge] Usage: /serverbridge [status|reload]");
            Path config = dir.resolve("plugins/ServerBridge/config.yml");
            // The new server-id matters only after the reload, which reconnects the bridge under
            // 'creative'.
            Files.writeString(config, Files.readString(config).replace("server-id: survival", "server-id: creative"));
            h.run("as Alex serverbridge reload");
            await(h.serverOut, "[Alex] [ServerBridge] Configuration and messages reloaded.");
            await(h.backendOut, "Server 'creative' connected");
        }
    }

    @Test
    void forwardsStreakRewardsClaims() throws Exception {
        try (Harness h = Harness.withStreak(dir)) {
            h.ready();
            h.run("join Alex", "as Alex claim", "as Alex claim", "serverbridge status");
            await(h.serverOut, "Streak hook: yes");
            // Waits for the second claim before checking both, so the list is complete; day and
            // streak count up from 1.
            await(h.backendOut, "event streak Alex {\"day\":2,\"streak\":2}");
            assertEquals(List.of("event streak Alex {\"day\":1,\"streak\":1}", "event streak Alex {\"day\":2,\"streak\":2}"),
                    lines(h.backendOut, "event streak"));
        }
    }

    @Test
    void speaksGermanWithEnglishForAMissingKey() throws Exception {
        // The German file is written before start. The plug-in keeps a file that is already there,
        // so the removed key stays missing.
        Path lang = dir.resolve("plugins/ServerBridge/lang/messages_de.yml");
        Files.createDirectories(lang.getParent());
        Files.writeString(lang, Files.readString(Path.of("target/classes/lang/messages_de.yml"))
                .replaceAll("(?m)^players-only:.*$", ""));
        try (Harness h = Harness.start(dir, "language: en", "language: de")) {
            h.ready();
            // "serverbridge foo" finds its German usage line, and "link" from the console falls
            // back to the English players-only text.
            h.run("serverbridge foo", "link");
            await(h.serverOut, "[console] [ServerBridge] Verwendung: /serverbridge [status|reload]");
            await(h.serverOut, "[console] Only players can use this command.");
            // The missing key is logged exactly once, although the loading and the lookup both
            // touch it.
            assertEquals(List.of("lang/messages_de.yml: missing key 'players-only', using English text"),
                    h.log.stream().filter(l -> l.contains("missing key")).toList());
        }
    }

    @Test
    void stopClosesTheConnectionWith1000AndEndsItsThread() throws Exception {
        // No try-with-resources here, because close is the step under test; a second close would
        // just return.
        Harness h = Harness.start(dir);
        h.ready();
        h.close();
        // The backend records the normal close code 1000 with the reason the plug-in gives on
        // disable.
        await(h.backendOut, "Connection closed (1000, plugin disabled)");
        // The connection thread "ServerBridge-IO" must be gone within 5 seconds of stop.
        assertTrue(until(5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("ServerBridge-IO"))), "ServerBridge-IO still running");
    }
}
