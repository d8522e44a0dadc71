/* Stand-in for the Paper server, not the real one: its console. */
package stubs.paper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the server in the working folder with every jar in ./plugins, then runs each line of
 * standard input: join, quit, chat, die, advancement, as, tab, and any server command.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        File root = new File(".").getAbsoluteFile();
        File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        StandInServer server = new StandInServer(root, jars == null ? List.of() : Arrays.asList(jars),
                System.out::println);
        server.start();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.isBlank()) server.console(line);
                }
            } catch (IOException e) {
                StandInServer.LOG.warning("Console closed: " + e);
            }
        }, "Console");
        input.setDaemon(true);
        input.start();
        server.stopped().join();
    }
}
