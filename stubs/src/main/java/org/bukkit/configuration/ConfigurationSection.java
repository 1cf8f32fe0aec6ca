/*
 * Stand-in for the Bukkit API's ConfigurationSection: a section of a YAML configuration, addressed
 * with dotted paths ("MySQL.Pool.Size"). Only the members BanIt, bStats and the other stand-ins call.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

public interface ConfigurationSection {

    /** Child keys in insertion order; with deep, nested keys as dotted paths too. */
    Set<String> getKeys(boolean deep);

    /** Whether the path has a value here or in the defaults. */
    boolean contains(String path);

    /** Whether the path has a value here (or in the defaults when copyDefaults is on). */
    boolean isSet(String path);

    /** The value here, else the defaults' value, else null. */
    Object get(String path);

    /** The value here, else {@code def}; the defaults are not consulted. */
    Object get(String path, Object def);

    /** Sets a value; null removes the key, leaving any emptied parent section in place. */
    void set(String path, Object value);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    List<?> getList(String path);

    /** Strings and scalar values as text; an empty list when the path holds no list. */
    List<String> getStringList(String path);

    /** The section at the path, or null when absent or not a section. */
    ConfigurationSection getConfigurationSection(String path);
}
