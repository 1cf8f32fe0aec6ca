/*
 * Stand-in for the Bukkit API's MemoryConfiguration: the root section of a configuration held in
 * memory, with the defaults chain (setDefaults / addDefault / getDefaults).
 */
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection implements Configuration {

    private Configuration defaults;
    /** options().copyDefaults(): isSet sees defaults and saving writes them. */
    protected boolean copyDefaults;

    public MemoryConfiguration() {
        super();
    }

    @Override
    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }

    @Override
    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    @Override
    public Configuration getDefaults() {
        return defaults;
    }
}
