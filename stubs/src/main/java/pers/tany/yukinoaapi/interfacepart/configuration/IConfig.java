/*
 * Stand-in for YukinoaAPI's IConfig: YAML files in a plug-in's data folder. A dir of "" is the data
 * folder itself.
 */
package pers.tany.yukinoaapi.interfacepart.configuration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public interface IConfig {
    private static File file(Plugin plugin, String dir, String file) {
        return new File(plugin.getDataFolder(), dir.isEmpty() ? file : dir + "/" + file);
    }

    /**
     * Copies the plug-in resource "dir/file" into the data folder. Returns whether it wrote: false when
     * the resource is missing, or when the file exists and overwrite is false.
     */
    static boolean createResource(Plugin plugin, String dir, String file, boolean overwrite) {
        File target = file(plugin, dir, file);
        if (target.exists() && !overwrite) return false;
        try (InputStream in = plugin.getResource(dir.isEmpty() ? file : dir + "/" + file)) {
            if (in == null) return false;
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** dir/name.yml of the data folder, or null when that file does not exist. */
    static YamlConfiguration loadConfig(Plugin plugin, String dir, String name) {
        File f = file(plugin, dir, name + ".yml");
        return f.isFile() ? YamlConfiguration.loadConfiguration(f) : null;
    }

    /** Writes config to dir/name.yml of the data folder. */
    static void saveConfig(Plugin plugin, YamlConfiguration config, String dir, String name) {
        File f = file(plugin, dir, name + ".yml");
        f.getParentFile().mkdirs();
        try {
            config.save(f);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void createDir(Plugin plugin, String dir) {
        file(plugin, dir, "").mkdirs();
    }
}
