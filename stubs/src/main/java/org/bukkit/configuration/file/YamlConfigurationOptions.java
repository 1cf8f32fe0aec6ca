/*
 * Stand-in for the Bukkit API's YamlConfigurationOptions: the header written on save and the
 * copyDefaults switch, as bStats sets them (options().header(...).copyDefaults(true)).
 */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {

    private final YamlConfiguration configuration;
    String header;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Text written as "# " comment lines at the top of the saved file; null for none. */
    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }

    /** When on, isSet sees the defaults and save writes them under the set values. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.setCopyDefaults(value);
        return this;
    }
}
