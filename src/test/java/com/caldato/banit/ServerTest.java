/*
 * Shared start and stop for the tests that drive BanIt on the stand-in server. Each test gets a
 * fresh server in its own temporary folder and a freshly enabled Banit, which also resets Banit's
 * static managers. Helpers join players, run command lines, restart on the same folder and read
 * language texts the way the plug-in sends them.
 */
package com.caldato.banit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import pers.tany.yukinoaapi.interfacepart.other.IString;
import standin.StandInPlayer;
import standin.StandInServer;

public abstract class ServerTest {
    /** The server's folder; the plug-in's data folder is root/plugins/BanIt. */
    @TempDir
    protected File root;
    protected StandInServer server;
    protected Banit plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = StandInServer.start(root);
        prepare(dataFolder());
        plugin = (Banit) server.loadPlugin(getClass().getClassLoader());
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /**
     * Runs before the plug-in is enabled (the data folder may not exist yet), for example to write
     * a config.yml into it. Does nothing unless a test class overrides it.
     */
    protected void prepare(File dataFolder) throws Exception {
    }

    /** Stops the server and starts a new one on the same folder, keeping the files; prepare is not run again. */
    protected void restart() {
        server.stop();
        server = StandInServer.start(root);
        plugin = (Banit) server.loadPlugin(getClass().getClassLoader());
    }

    protected File dataFolder() {
        return new File(root, "plugins/BanIt");
    }

    /** A player joining world "world". */
    protected StandInPlayer player(String name, boolean op) {
        return server.join(name, op, "world");
    }

    /** Runs a command line as the sender, on the main thread. */
    protected void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
    }

    /** A key of the data folder's lang/en_us.yml with colour codes translated, as the plug-in sends it. */
    protected String lang(String key) {
        String text = langFile().getString(key);
        if (text == null) throw new IllegalArgumentException("No " + key + " in en_us.yml");
        return IString.color(text);
    }

    /** A list key of lang/en_us.yml, colour codes translated. */
    protected List<String> langList(String key) {
        List<String> list = new ArrayList<>();
        for (String text : langFile().getStringList(key)) list.add(IString.color(text));
        if (list.isEmpty()) throw new IllegalArgumentException("No list " + key + " in en_us.yml");
        return list;
    }

    private YamlConfiguration langFile() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "lang/en_us.yml"));
    }
}
