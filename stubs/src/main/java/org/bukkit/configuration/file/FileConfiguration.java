/*
 * Stand-in for the Bukkit API's FileConfiguration: a configuration that is loaded from and saved
 * to text (UTF-8 files or readers); the format is left to the subclass.
 */
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;

public abstract class FileConfiguration extends MemoryConfiguration {

    /** Writes the configuration as UTF-8, creating missing parent directories. */
    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    /** Replaces the contents with the file's; a missing file throws FileNotFoundException. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        if (!file.isFile()) throw new java.io.FileNotFoundException(file.getPath());
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }

    /** Replaces the contents with everything the reader gives; the reader is closed. */
    public void load(Reader reader) throws IOException, InvalidConfigurationException {
        String text;
        try (BufferedReader in = reader instanceof BufferedReader b ? b : new BufferedReader(reader)) {
            text = in.lines().collect(Collectors.joining("\n"));
        }
        loadFromString(text);
    }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;
}
