/*
 * Stand-in for the Bukkit API's Configuration: a root section with a chain of defaults.
 */
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {

    /** Sets a default value, creating an in-memory defaults configuration when none is set. */
    void addDefault(String path, Object value);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();
}
