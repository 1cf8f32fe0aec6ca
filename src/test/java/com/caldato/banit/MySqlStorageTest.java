/*
 * MySQL storage against the MariaDB that .ci/run starts (localhost:3306, database
 * banit_test, user banit). Each test starts from dropped banit_* tables and a config.yml with
 * MySQL on; data.yml holds one rule of each kind for the migration. Rules added through the real
 * commands must match exactly as before after a restart and a reload (NBT, tile, name and age
 * rules must not widen to their whole type), `banit migrateToMySQL` must move data.yml into the tables
 * for `banit list` to show, and in YAML mode it must be refused. With MySQL off, data.yml must keep
 * the same rules exactly across a restart and a reload.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.banit.gui.WorldListInterface;
import com.caldato.banit.utils.BanInfo;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;
import standin.StandInBlock;
import standin.StandInWorld;

public class MySqlStorageTest extends ServerTest {
    private static final String URL = "jdbc:mysql://localhost:3306/banit_test";
    private static final String[] TABLES = {"banit_items", "banit_blocks", "banit_entities", "banit_enchantments",
            "banit_world_display"};

    /** Shipped config.yml with MySQL on, no banit_* tables, and a data.yml with one rule of each kind. */
    @Override
    protected void prepare(File dataFolder) throws Exception {
        dataFolder.mkdirs();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("config.yml"), StandardCharsets.UTF_8));
        config.set("MySQL.Enable", true);
        config.set("MySQL.Host", "localhost");
        config.set("MySQL.Port", 3306);
        config.set("MySQL.Username", "banit");
        config.set("MySQL.Password", "banit");
        config.set("MySQL.Database", "banit_test");
        config.save(new File(dataFolder, "config.yml"));
        try (Connection c = db(); Statement s = c.createStatement()) {
            for (String table : TABLES) s.executeUpdate("DROP TABLE IF EXISTS " + table);
        }

        YamlConfiguration data = new YamlConfiguration();
        put(data, "Item.migItem001", "ItemStack", ISerializer.serializerItemStack(named(Material.PAPER, "Ticket"), true),
                "ID", "PAPER", "Data", 0, "Distinguish", 0, "Clear", true, "Mode", "a", "Reason", "MigItem",
                "Key", "display/Name", "Value", "Ticket");
        put(data, "Block.migBlock01", "ID", "SPAWNER", "Data", 0, "Distinguish", 0, "Clear", true, "Mode", "b",
                "Reason", "MigBlock", "TileID", "minecraft:mob_spawner");
        put(data, "Entity.migEntity1", "EntityType", "ZOMBIE", "Distinguish", 2, "Reason", "MigEntity", "Name", "Bob",
                "Species", "adult");
        put(data, "Ench.migEnch001", "EnchName", "DAMAGE_ALL", "Clear", false, "Mode", "l", "Level", ">=3",
                "Reason", "MigEnch");
        data.set("BanInfo.world.DisplayItem", ISerializer.serializerItemStack(new ItemStack(Material.DIAMOND), true));
        data.save(new File(dataFolder, "data.yml"));
    }

    @Test
    public void rulesOfEveryKindMatchExactlyAfterRestartAndReload() {
        addRulesOfEveryKind();
        assertEquals(2, rows("banit_items"), "the item rules are in MySQL");
        assertExactMatchesAfterRestartAndReload();
    }

    @Test
    public void inYamlModeRulesOfEveryKindMatchExactlyAfterRestartAndReload() throws Exception {
        setConfig("MySQL.Enable", false);
        restart();
        addRulesOfEveryKind();
        assertExactMatchesAfterRestartAndReload();
    }

    /** The admin adds a key/value, a fuzzy NBT, an enchantment, a name, an age and a tile rule. */
    private void addRulesOfEveryKind() {
        admin = player("Admin", true);
        add(named(Material.DIAMOND_SWORD, "Excalibur"), "key:display/Name value:Excalibur reason:KeyValue");
        add(cursedBook(), "fuzzynbt:Cursed reason:Fuzzy");
        run(admin, "banit addench sharpness level:>=3 reason:Sharp");
        assertEquals(lang("command.add-success"), last(admin));

        hold(admin, new ItemStack(Material.STICK));
        addEntity(zombie("Bob"), "range:name reason:Bob");
        addEntity(calf(true), "range:sort reason:Calf");

        StandInBlock spawner = spawner(2, true);
        run(admin, "banit addblock reason:Spawner");
        until(admin, () -> server.callEvent(new PlayerInteractEvent(admin, Action.LEFT_CLICK_BLOCK, null, spawner,
                BlockFace.UP)), lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "true"), lang("command.add-success"));
    }

    private void assertExactMatchesAfterRestartAndReload() {
        assertExactMatches("as added");
        restart();
        admin = player("Admin", true);
        assertExactMatches("after a restart");
        run(server.getConsole(), "banit reload");
        assertExactMatches("after banit reload");
    }

    @Test
    public void migrateToMySQLMovesDataYmlAndListShowsItFromMySQL() {
        admin = player("Admin", true);
        run(admin, "banit list");
        assertEquals(lang("error.no-world-content"), last(admin), "data.yml is not read in MySQL mode");

        run(admin, "banit migrateToMySQL");
        until(admin, () -> { }, lang("migration.success"));
        for (String table : TABLES) assertEquals(1, rows(table), table);

        run(server.getConsole(), "banit reload");
        run(admin, "banit list");
        assertTrue(admin.getOpenInventory().getTopInventory().getHolder() instanceof WorldListInterface);
        ItemStack icon = admin.getOpenInventory().getTopInventory().getItem(0);
        assertEquals(Material.DIAMOND, icon.getType(), "display item");
        assertEquals("world", icon.getItemMeta().getDisplayName());
        assertEquals(List.of(lang("gui.item-count", 1), lang("gui.block-count", 1), lang("gui.entity-count", 1),
                lang("gui.enchantment-count", 1), lang("gui.open-hint")), icon.getItemMeta().getLore());
        assertNull(admin.getOpenInventory().getTopInventory().getItem(1));

        // The NBT, tile and name fields came over: each rule still matches only its own target.
        StandInWorld world = server.getWorld("world");
        assertNotNull(BanInfo.isBannedItemStack(null, "world", named(Material.PAPER, "Ticket")));
        assertNull(BanInfo.isBannedItemStack(null, "world", new ItemStack(Material.PAPER)));
        assertNotNull(BanInfo.isBannedBlock("world", spawner(5, true)));
        assertNull(BanInfo.isBannedBlock("world", spawner(6, false)));
        assertNotNull(BanInfo.isBannedEntity("world", zombie("Bob")));
        assertNull(BanInfo.isBannedEntity("world", world.spawnEntity(new Location(world, 3, 64, 3), EntityType.ZOMBIE)));
        assertEquals("l", Banit.getDataManager().getBannedInfo("world", "migEnch001").get("Mode"));
    }

    @Test
    public void migrateToMySQLIsRefusedInYamlMode() throws Exception {
        setConfig("MySQL.Enable", false);
        restart();
        server.getConsole().clearMessages();
        run(server.getConsole(), "banit migrateToMySQL");
        assertTrue(server.getConsole().getMessages().contains(lang("error.not-mysql-mode")));
        server.waitTicks(5);
        for (String table : TABLES) assertEquals(0, rows(table), table);
        // The YAML rules are in use instead.
        assertEquals(List.of("migItem001"), Banit.getDataManager().getBannedItems("world"));
    }

    /**
     * Each rule matches its own target and not the plain one of the same type: a plain sword, an
     * unlabelled book, an unnamed or differently named zombie, an adult cow, a spawner without
     * tile data.
     */
    private void assertExactMatches(String when) {
        StandInWorld world = server.getWorld("world");
        assertTrue(checked(named(Material.DIAMOND_SWORD, "Excalibur")), "key/value rule " + when);
        assertFalse(checked(new ItemStack(Material.DIAMOND_SWORD)), "key/value rule bans a plain sword " + when);
        assertTrue(checked(cursedBook()), "fuzzynbt rule " + when);
        assertFalse(checked(new ItemStack(Material.BOOK)), "fuzzynbt rule bans a plain book " + when);

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 3);
        assertNotNull(BanInfo.isBannedEnchantment(null, "world", sword), "enchantment rule " + when);
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 2);
        assertNull(BanInfo.isBannedEnchantment(null, "world", sword), "level >=3 " + when);

        assertNotNull(BanInfo.isBannedEntity("world", zombie("Bob")), "name rule " + when);
        assertNull(BanInfo.isBannedEntity("world", zombie("Alice")), "name rule bans another name " + when);
        assertNull(BanInfo.isBannedEntity("world", world.spawnEntity(new Location(world, 1, 64, 1), EntityType.ZOMBIE)),
                "name rule bans an unnamed zombie " + when);

        assertNotNull(BanInfo.isBannedEntity("world", calf(true)), "age rule " + when);
        assertNull(BanInfo.isBannedEntity("world", calf(false)), "age rule bans an adult cow " + when);

        assertNotNull(BanInfo.isBannedBlock("world", spawner(3, true)), "tile rule " + when);
        assertNull(BanInfo.isBannedBlock("world", spawner(4, false)), "tile rule bans a plain spawner " + when);
    }

    /** "banit check" with the item in the admin's hand: true when it is banned. */
    private boolean checked(ItemStack item) {
        hold(admin, item);
        run(admin, "banit check");
        String answer = last(admin);
        assertTrue(answer.equals(lang("command.item-already-banned")) || answer.equals(lang("command.item-not-banned")), answer);
        return answer.equals(lang("command.item-already-banned"));
    }

    /** "banit addentity flags": the admin right-clicks the entity, then answers true in chat. */
    private void addEntity(Entity entity, String flags) {
        run(admin, "banit addentity " + flags);
        until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, entity)), lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "true"), lang("command.add-success"));
    }

    private Entity calf(boolean baby) {
        StandInWorld world = server.getWorld("world");
        Ageable cow = (Ageable) world.spawnEntity(new Location(world, 2, 64, 2), EntityType.COW);
        if (baby) cow.setBaby();
        return cow;
    }

    private static ItemStack named(Material type, String name) {
        ItemStack item = new ItemStack(type);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        item.setItemMeta(meta);
        return item;
    }

    /** A book whose lore says "Cursed". */
    private static ItemStack cursedBook() {
        ItemStack book = new ItemStack(Material.BOOK);
        ItemMeta meta = book.getItemMeta();
        meta.setLore(List.of("Cursed"));
        book.setItemMeta(meta);
        return book;
    }

    private Entity zombie(String name) {
        StandInWorld world = server.getWorld("world");
        Entity zombie = world.spawnEntity(new Location(world, 1, 64, 1), EntityType.ZOMBIE);
        zombie.setCustomName(name);
        return zombie;
    }

    /** A spawner at x, 64, 0 of "world", with mob spawner tile data or none. */
    private StandInBlock spawner(int x, boolean tile) {
        StandInBlock block = server.getWorld("world").getBlockAt(x, 64, 0);
        block.setType(Material.SPAWNER);
        if (tile) {
            Map<String, Object> spawnData = new LinkedHashMap<>(Map.of("id", "minecraft:zombie"));
            block.setTile(new LinkedHashMap<>(Map.of("id", "minecraft:mob_spawner", "SpawnData", spawnData)));
        }
        return block;
    }

    /** Sets BanInfo.world.<rule>.<key> to each key/value pair, as YamlDataStorage writes them. */
    private static void put(YamlConfiguration data, String rule, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) data.set("BanInfo.world." + rule + "." + pairs[i], pairs[i + 1]);
    }

    private static Connection db() throws SQLException {
        return DriverManager.getConnection(URL, "banit", "banit");
    }

    private static int rows(String table) {
        try (Connection c = db(); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new AssertionError(e);
        }
    }
}
