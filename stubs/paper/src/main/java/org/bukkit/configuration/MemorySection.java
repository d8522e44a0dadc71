/* Stand-in for the Paper API, not the real one: only the members ServerBridge calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory; nested maps become nested sections. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected MemorySection() {}

    /** Replaces the content with that of a parsed map. */
    protected void setAll(Map<?, ?> map) {
        values.clear();
        map.forEach((k, v) -> {
            Object value = v;
            if (v instanceof Map<?, ?> m) {
                MemorySection child = new MemorySection();
                child.setAll(m);
                value = child;
            }
            values.put(String.valueOf(k), value);
        });
    }

    private Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof MemorySection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    /**
     * No default values are merged into these keys, unlike Bukkit, which also adds the default
     * section's keys when copyDefaults is on.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof MemorySection child) {
                child.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        // Gives null for a missing path and never falls back to default values, unlike Bukkit,
        // whose one-argument getters fall back to the defaults set on the root configuration.
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
            }
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            MemorySection child = values.get(head) instanceof MemorySection s ? s
                    : (MemorySection) createSection(head);
            return child.createSection(path.substring(dot + 1));
        }
        MemorySection child = new MemorySection();
        values.put(path, child);
        return child;
    }
}
