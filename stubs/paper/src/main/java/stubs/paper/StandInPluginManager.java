/* Stand-in for the Paper server, not the real one: plugin loading and the event bus. */
package stubs.paper;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/** Loads each plugin with its own class loader and plugin.yml, and hands events to handlers. */
final class StandInPluginManager implements PluginManager {

    /** What a plugin.yml says. */
    record Description(String getName, String getVersion, String main, List<String> softDepend,
                       Map<String, Object> commands, Map<String, Object> permissions) implements PluginMeta {}

    private record Handler(Class<? extends Event> type, Listener listener, EventPriority priority,
                           EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {}

    private final StandInScheduler scheduler;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    /** Loads every plugin, orders those that softdepend on another after it, then enables them. */
    void loadAndEnable(List<File> files, File pluginsFolder) {
        Map<String, Description> found = new LinkedHashMap<>();
        Map<String, URLClassLoader> loaders = new LinkedHashMap<>();
        for (File file : files) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() },
                        getClass().getClassLoader());
                Description d = describe(loader.findResource("plugin.yml"));
                found.put(d.getName(), d);
                loaders.put(d.getName(), loader);
            } catch (IOException | RuntimeException e) {
                StandInServer.LOG.severe("Could not load " + file + ": " + e);
            }
        }
        List<String> order = new ArrayList<>();
        // Only softdepend orders the plugins, and depend and loadbefore in plugin.yml are never
        // read. Unlike Paper, a plugin whose hard dependency is absent still loads here, and it
        // may be enabled before that dependency.
        while (order.size() < found.size()) {
            int before = order.size();
            for (Description d : found.values()) {
                if (!order.contains(d.getName()) && d.softDepend().stream()
                        .allMatch(dep -> order.contains(dep) || !found.containsKey(dep))) {
                    order.add(d.getName());
                }
            }
            // A softdepend cycle: the rest load in the order found.
            if (order.size() == before) found.keySet().stream().filter(n -> !order.contains(n)).forEach(order::add);
        }
        for (String name : order) {
            Description d = found.get(name);
            try {
                JavaPlugin p = (JavaPlugin) Class.forName(d.main(), true, loaders.get(name))
                        .getConstructor().newInstance();
                p.init(d, loaders.get(name), new File(pluginsFolder, name));
                plugins.put(name, p);
                // Aliases are not read. A command name that an earlier plugin already took is
                // dropped for later plugins, whereas Paper keeps both and reaches the later one
                // through its plugin-name prefix.
                d.commands().forEach((cmd, spec) -> commands.putIfAbsent(cmd.toLowerCase(Locale.ROOT),
                        new PluginCommand(cmd, spec instanceof Map<?, ?> m && m.get("usage") != null
                                ? m.get("usage").toString() : null, p)));
                d.permissions().forEach((perm, spec) -> permissionDefaults.put(perm,
                        spec instanceof Map<?, ?> m && m.get("default") != null ? m.get("default").toString() : "op"));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                StandInServer.LOG.log(Level.SEVERE, "Could not load " + name, e);
            }
        }
        for (JavaPlugin p : plugins.values()) {
            StandInServer.LOG.info("Enabling " + p.getName() + " v" + p.getPluginMeta().getVersion());
            try {
                p.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                StandInServer.LOG.log(Level.SEVERE, "Error enabling " + p.getName(), e);
                disablePlugin(p);
            }
        }
        StandInServer.LOG.info("Done: " + plugins.size() + " plugin(s) loaded");
    }

    @SuppressWarnings("unchecked")
    private static Description describe(URL pluginYml) throws IOException {
        if (pluginYml == null) throw new IOException("no plugin.yml");
        try (InputStream in = pluginYml.openStream()) {
            Map<String, Object> y = new Yaml().load(in);
            return new Description(String.valueOf(y.get("name")), String.valueOf(y.get("version")),
                    String.valueOf(y.get("main")), (List<String>) y.getOrDefault("softdepend", List.of()),
                    (Map<String, Object>) y.getOrDefault("commands", Map.of()),
                    (Map<String, Object>) y.getOrDefault("permissions", Map.of()));
        }
    }

    /** The default of a permission in plugin.yml: true, false, op or not op; op for one no plugin declares. */
    boolean permitted(String permission, boolean op) {
        // Paper reads this default by name with separators ignored, so notop or not_op also mean
        // not op there, and it rejects an unknown value. This stub accepts only "not op" and "!op"
        // and treats any other value as op.
        return switch (permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    PluginCommand command(String name) {
        return commands.get(name);
    }

    /** Disables the plugins in the reverse order of enabling. */
    void disableAll() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods lists public methods only, so a non-public @EventHandler method is never
        // registered. Bukkit also scans the listener class's declared methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                continue;
            }
            registerEvent(m.getParameterTypes()[0].asSubclass(Event.class), listener, h.priority(), (l, e) -> {
                try {
                    m.invoke(l, e);
                } catch (InvocationTargetException ex) {
                    throw new IllegalStateException(ex.getCause());
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException(ex);
                }
            }, plugin, h.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlers.add(new Handler(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public void callEvent(Event event) {
        handlers.stream().filter(h -> h.type().isInstance(event))
                .sorted(Comparator.comparing(Handler::priority))
                .forEach(h -> {
                    if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) return;
                    try {
                        h.executor().execute(h.listener(), event);
                    } catch (RuntimeException | LinkageError e) {
                        StandInServer.LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                                + " to " + h.plugin().getName(), e);
                    }
                });
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        StandInServer.LOG.info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException | LinkageError e) {
            StandInServer.LOG.log(Level.SEVERE, "Error disabling " + plugin.getName(), e);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
