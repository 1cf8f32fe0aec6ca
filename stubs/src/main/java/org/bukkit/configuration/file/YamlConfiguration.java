/*
 * Stand-in for the Bukkit API's YamlConfiguration: a FileConfiguration that reads and writes YAML
 * through SnakeYAML. Nested maps load as sections; saving writes block style with sections
 * nested, Byte and Short values as plain integers.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static final Logger LOGGER = Logger.getLogger("Minecraft");
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    public YamlConfigurationOptions options() {
        return options;
    }

    void setCopyDefaults(boolean value) {
        copyDefaults = value;
    }

    private static Yaml yaml() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(Integer.MAX_VALUE);
        LoaderOptions load = new LoaderOptions();
        load.setCodePointLimit(Integer.MAX_VALUE);
        load.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(load), new Representer(dump), dump, load);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = plain(this);
        if (copyDefaults && getDefaults() != null) merge(values, plain(getDefaults()));
        StringBuilder out = new StringBuilder();
        if (options.header != null && !options.header.isEmpty()) {
            for (String line : options.header.split("\r?\n", -1)) {
                out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            out.append('\n');
        }
        if (!values.isEmpty()) out.append(yaml().dump(values));
        return out.toString();
    }

    /** A section's values as nested plain maps, with Byte/Short widened to Integer. */
    private static Map<String, Object> plain(ConfigurationSection section) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            out.put(key, plainValue(section.get(key, null)));
        }
        return out;
    }

    private static Object plainValue(Object value) {
        if (value instanceof ConfigurationSection s) return plain(s);
        if (value instanceof Byte || value instanceof Short) return ((Number) value).intValue();
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(k, plainValue(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>(list.size());
            for (Object o : list) out.add(plainValue(o));
            return out;
        }
        return value;
    }

    /** Adds the defaults' entries that values lacks, recursing into maps held by both. */
    @SuppressWarnings("unchecked")
    private static void merge(Map<String, Object> values, Map<String, Object> defaults) {
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            Object here = values.get(e.getKey());
            if (here == null) {
                values.put(e.getKey(), e.getValue());
            } else if (here instanceof Map && e.getValue() instanceof Map) {
                merge((Map<String, Object>) here, (Map<String, Object>) e.getValue());
            }
        }
    }

    /**
     * Loading reads values only, so options().header keeps whatever was set before, whereas
     * Bukkit's YamlConfiguration takes the leading comment block of the loaded text as the header.
     */
    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        if (loaded != null && !(loaded instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        if (loaded != null) fill("", (Map<?, ?>) loaded);
    }

    /** Copies a loaded map in, nested maps becoming sections; keys of any type become text. */
    private void fill(String prefix, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String path = prefix + e.getKey();
            if (e.getValue() instanceof Map<?, ?> sub) {
                createSection(path);
                fill(path + ".", sub);
            } else if (e.getValue() != null) {
                set(path, e.getValue());
            }
        }
    }

    /** Loads a file; a missing or unreadable file gives an empty configuration (logged unless missing). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // An absent file is an empty configuration.
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    /** Loads from a reader; unreadable text gives an empty configuration (logged). */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
