/*
 * Shared start and stop for the tests that drive BanIt on the stand-in server. Each test gets a
 * fresh server in its own temporary folder and a freshly enabled Banit, which also resets Banit's
 * static managers. Helpers join players, run command lines, restart on the same folder, edit
 * config.yml, read language texts the way the plug-in sends them, and add item rules as an admin.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.banit.config.DataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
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
    /** The op "Admin" and the plain player "Alex", once joined (joinAdminAndAlex or a test's own join). */
    protected StandInPlayer admin, alex;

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

    /** Joins the op "Admin" and the plain player "Alex" into the admin and alex fields. */
    protected void joinAdminAndAlex() {
        admin = player("Admin", true);
        alex = player("Alex", false);
    }

    /** Runs a command line as the sender, on the main thread. */
    protected void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
    }

    /** The sender runs the line; exactly these messages come back. */
    protected void told(StandInPlayer p, String line, List<String> expected) {
        p.clearMessages();
        run(p, line);
        assertEquals(expected, p.getMessages(), line);
    }

    /** The player's last message, or null when it got none. */
    protected String last(StandInPlayer p) {
        List<String> messages = p.getMessages();
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Puts the item (null for none) in the player's main hand, on the main thread. */
    protected void hold(StandInPlayer p, ItemStack item) {
        server.sync(() -> p.getInventory().setItemInMainHand(item));
    }

    /** The admin holds one of the material and runs "banit add flags"; returns the new rule's serial. */
    protected String add(Material material, String flags) {
        return add(new ItemStack(material), flags);
    }

    /** The admin holds the item and runs "banit add flags", told only add-success; returns the new rule's serial. */
    protected String add(ItemStack item, String flags) {
        DataManager dm = Banit.getDataManager();
        List<String> before = new ArrayList<>();
        for (String world : dm.getBannedWorlds()) before.addAll(dm.getBannedItems(world));
        hold(admin, item);
        told(admin, ("banit add " + flags).trim(), List.of(lang("command.add-success")));
        for (String world : dm.getBannedWorlds()) {
            for (String serial : dm.getBannedItems(world)) if (!before.contains(serial)) return serial;
        }
        throw new AssertionError("no rule added by " + flags);
    }

    /** Repeats the input (a session waits on another thread) until the player got the message; clears them. */
    protected void until(StandInPlayer p, Runnable input, String message) {
        for (int i = 0; i < 200 && !p.getMessages().contains(message); i++) {
            input.run();
            server.waitTicks(1);
        }
        assertTrue(p.getMessages().contains(message), message + " in " + p.getMessages());
        p.clearMessages();
    }

    /** Left-clicks a raw slot of the player's open view; returns the event after the plug-in saw it. */
    protected InventoryClickEvent inventoryClick(StandInPlayer p, int slot) {
        return server.callEvent(new InventoryClickEvent(p.getOpenInventory(), InventoryType.SlotType.CONTAINER,
                slot, ClickType.LEFT, InventoryAction.PICKUP_ALL));
    }

    /** Dropped stacks of that material lying in world "world". */
    protected long dropped(Material type) {
        return server.getWorld("world").getEntities().stream()
                .filter(e -> e instanceof Item && ((Item) e).getItemStack().getType() == type).count();
    }

    /** Sets a key of the data folder's config.yml, read at the next reload or restart. */
    protected void setConfig(String key, Object value) throws Exception {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        config.set(key, value);
        config.save(file);
    }

    /** Sets a config.yml key, then "banit reload" as the console. */
    protected void config(String key, Object value) throws Exception {
        setConfig(key, value);
        run(server.getConsole(), "banit reload");
    }

    /** A key of the data folder's lang/en_us.yml with colour codes translated, as the plug-in sends it. */
    protected String lang(String key) {
        String text = langFile().getString(key);
        if (text == null) throw new IllegalArgumentException("No " + key + " in en_us.yml");
        return IString.color(text);
    }

    /** lang(key) with {0} replaced by the argument. */
    protected String lang(String key, Object arg) {
        return lang(key).replace("{0}", String.valueOf(arg));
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
