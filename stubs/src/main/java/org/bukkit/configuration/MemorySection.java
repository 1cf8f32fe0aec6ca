/*
 * Stand-in for the Bukkit API's MemorySection: a ConfigurationSection kept in a LinkedHashMap, so
 * keys keep their insertion order. Nested sections are MemorySections; other values are stored as
 * given. Reads fall back to the root's defaults for the same full path.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemoryConfiguration root;
    private final String fullPath;

    /** The root section: only MemoryConfiguration uses this. */
    protected MemorySection() {
        this.root = (MemoryConfiguration) this;
        this.fullPath = "";
    }

    protected MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        // Only this section's own keys are listed; Bukkit's getKeys also adds the defaults' keys
        // when copyDefaults is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof MemorySection sub) {
                for (String k : sub.getKeys(true)) {
                    keys.add(e.getKey() + "." + k);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.copyDefaults ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        MemorySection section = this;
        // Splits on a fixed '.'; Bukkit's MemorySection splits on the root's configurable path
        // separator, which defaults to '.'.
        String[] nodes = path.split("\\.", -1);
        for (int i = 0; i < nodes.length - 1; i++) {
            if (!(section.map.get(nodes[i]) instanceof MemorySection sub)) return def;
            section = sub;
        }
        Object value = section.map.get(nodes[nodes.length - 1]);
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = this;
        String[] nodes = path.split("\\.", -1);
        for (int i = 0; i < nodes.length - 1; i++) {
            if (section.map.get(nodes[i]) instanceof MemorySection sub) {
                section = sub;
            } else if (value == null) {
                return;
            } else {
                MemorySection sub = new MemorySection(section, nodes[i]);
                section.map.put(nodes[i], sub);
                section = sub;
            }
        }
        String key = nodes[nodes.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /** Creates (or replaces with) an empty section at the path and returns it. */
    public MemorySection createSection(String path) {
        int dot = path.lastIndexOf('.');
        MemorySection parent = this;
        if (dot >= 0) {
            Object existing = get(path.substring(0, dot), null);
            parent = existing instanceof MemorySection s ? s : createSection(path.substring(0, dot));
        }
        String key = path.substring(dot + 1);
        MemorySection section = new MemorySection(parent, key);
        parent.map.put(key, section);
        return section;
    }

    /** The defaults' value for this section's path plus {@code path}, or null. */
    private Object getDefault(String path) {
        Configuration defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        // Reads through get(path), so the defaults win over def; in Bukkit, getString, getInt,
        // getLong and getBoolean with a def argument read get(path, def) and never consult the
        // defaults.
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list == null) return result;
        for (Object o : list) {
            if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                result.add(String.valueOf(o));
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) return value instanceof ConfigurationSection s ? s : null;
        // As in Bukkit, a section that only the defaults hold is created here (empty; reads
        // through it still reach the defaults).
        return get(path) instanceof ConfigurationSection ? createSection(path) : null;
    }
}
