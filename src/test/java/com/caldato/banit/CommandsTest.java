/*
 * The banit subcommands typed by the console, an admin and a plain player on the stand-in
 * server. The tests read what the sender was told and what was stored,
 * both in DataManager and in data.yml. The addblock and addentity sessions run on the plug-in's
 * async thread; the tests click and answer through the server and poll for the replies.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.caldato.banit.config.DataManager;
import com.caldato.banit.gui.WorldListInterface;

import standin.StandInConsole;
import standin.StandInPlayer;

/**
 * Each test drives the plug-in only through typed command lines, chat answers and fired click
 * events, then checks the sender's messages, the rule maps returned by DataManager and the keys
 * read back from data.yml against each other. A rule is addressed by the serial string that add or
 * a DataManager list returns, under a world name or the OverAll section. The addblock and
 * addentity subcommands need a fixed order: startSession issues the command and waits for the
 * select hint, a click must come before the confirm hint, and only then does true or false in chat
 * end the session. Because those replies arrive from another thread, stored data after a refused
 * duplicate is checked through settle rather than a single assert.
 */
public class CommandsTest extends ServerTest {
    /**
     * Fetched again before every test; each test clears its messages before a console run so that
     * the assertions see only that command's output.
     */
    private StandInConsole console;

    @BeforeEach
    void join() {
        // Sets the admin and alex fields used throughout; the replies below show that admin may
        // use every subcommand and alex gets no-permission.
        joinAdminAndAlex();
        console = server.getConsole();
    }

    @Test
    public void helpForConsoleAdminAndOthers() {
        console.clearMessages();
        // nbt is a player subcommand, so the console is sent the console help list and nothing
        // else; the whole list is compared, not just a part.
        run(console, "banit nbt");
        assertEquals(langList("command.console-help"), console.getMessages(), "player subcommands are not the console's");
        told(admin, "banit", langList("command.help"));
        // A known subcommand with wrong arguments still yields the full help, and bi is accepted
        // in place of banit.
        told(admin, "bi list a b", langList("command.help"));
        // Without permission the bare command and an unknown subcommand both give the same single
        // help-list line.
        told(alex, "banit", List.of(lang("command.help-list")));
        told(alex, "banit whatever", List.of(lang("command.help-list")));
    }

    @Test
    public void reloadCountsEachWorldThenLoadsTheEditedFiles() throws Exception {
        // Two item rules in world plus one global enchantment rule give the counts checked below:
        // world with 2 items and the global section with 1 enchantment.
        add(new ItemStack(Material.DIAMOND), "world:world");
        add(new ItemStack(Material.STONE), "world:world");
        told(admin, "banit addench knockback", List.of(lang("command.add-success")));
        YamlConfiguration data = data();
        // The entity rule is written straight into the file, so DataManager can only see it after
        // the reload.
        data.set("BanInfo.world_nether.Entity.zzzzzzzzzz.EntityType", "COW");
        data.save(new File(dataFolder(), "data.yml"));

        console.clearMessages();
        run(console, "banit reload");
        // The counts describe the rules held before the files are read again.
        assertTrue(console.getMessages().containsAll(List.of(
                lang("command.stats-world-item").replace("{0}", "world").replace("{1}", "2"),
                lang("command.stats-world-enchantment").replace("{0}", lang("gui.global")).replace("{1}", "1"),
                "", lang("command.reload-success"))), console.getMessages().toString());
        // Four lines in all: the item count, the enchantment count, a blank line and the success
        // message; the hand-written world_nether entity gets no line.
        assertEquals(4, console.getMessages().size());
        // After the reload the hand-edited serial is served by DataManager.
        assertEquals(List.of("zzzzzzzzzz"), dm().getBannedEntities("world_nether"));

        run(console, "banit clear");
        console.clearMessages();
        run(console, "banit reload");
        // With every rule cleared, reload prints only the success line.
        assertEquals(List.of(lang("command.reload-success")), console.getMessages(), "no counts, no blank line");
        told(alex, "banit reload", List.of(lang("error.no-permission")));
    }

    @Test
    public void addStoresTheHeldItemAsARule() {
        // With no flags the rule goes to OverAll; the damage value 3 is kept as Data, while the
        // amount 5 plays no part in the rule.
        String serial = add(new ItemStack(Material.DIAMOND, 5, (short) 3), "");
        Map<String, Object> rule = dm().getBannedInfo("OverAll", serial);
        assertEquals("DIAMOND", rule.get("ID"));
        assertEquals(3, rule.get("Data"));
        // Defaults traced here: Distinguish 0, Clear true, Mode a and the reason from the language
        // file.
        assertEquals(0, rule.get("Distinguish"));
        assertEquals(true, rule.get("Clear"));
        assertEquals("a", rule.get("Mode"));
        assertEquals(lang("config.default-reason"), rule.get("Reason"));
        // The same rule is written to data.yml under BanInfo.OverAll.Item.<serial>.
        YamlConfiguration data = data();
        assertEquals("DIAMOND", data.getString("BanInfo.OverAll.Item." + serial + ".ID"));
        assertEquals("a", data.getString("BanInfo.OverAll.Item." + serial + ".Mode"));
    }

    @Test
    public void addReadsEveryFlag() {
        // Each pair is a use: flag and the mode code it is stored as; the empty flag gives the
        // default a.
        String[][] modes = {{"", "a"}, {"use:right", "r"}, {"use:left", "l"}, {"use:shiftright", "sr"},
                {"use:shiftleft", "sl"}, {"use:place", "p"}, {"use:craft", "c"}, {"use:drop", "d"}, {"use:main", "m"},
                {"use:off", "o"}, {"use:helmet", "helmet"}, {"use:chestplate", "chest"}, {"use:leggings", "legs"},
                {"use:boots", "boots"}, {"use:armor", "armor"}, {"use:equip", "equip"}};
        for (int i = 0; i < modes.length; i++) {
            // Damage value i makes each of the sixteen stacks a different item, since a second
            // rule for the same item in the same section is refused.
            Map<String, Object> rule = rule("OverAll", add(new ItemStack(Material.STONE, 1, (short) i), modes[i][0]));
            assertEquals(modes[i][1], rule.get("Mode"), modes[i][0]);
            // Clear defaults to true except for the six armor modes.
            boolean armor = List.of("helmet", "chest", "legs", "boots", "armor", "equip").contains(modes[i][1]);
            assertEquals(!armor, rule.get("Clear"), "armor modes keep the item unless clear:true");
        }
        // An explicit clear flag overrides either default.
        assertEquals(true, rule("OverAll", add(new ItemStack(Material.DIAMOND_HELMET), "use:helmet clear:true")).get("Clear"));
        assertEquals(false, rule("OverAll", add(new ItemStack(Material.APPLE), "clear:false")).get("Clear"));

        // For add the first world: and the first reason: win, so the rule lands in world with
        // reason One, and range:all is stored as Distinguish 1.
        Map<String, Object> first = rule("world", add(new ItemStack(Material.DIAMOND),
                "world:world reason:One world:world_nether reason:Two range:all"));
        assertEquals("One", first.get("Reason"));
        assertEquals(1, first.get("Distinguish"));
        assertTrue(dm().getBannedItems("world_nether").isEmpty());
        // range:exactly is stored as Distinguish 2.
        assertEquals(2, rule("OverAll", add(new ItemStack(Material.GOLD_INGOT), "range:exactly")).get("Distinguish"));

        // key: and value: become separate Key and Value fields, and fuzzynbt: is stored under
        // FuzzyNBT.
        Map<String, Object> nbt = rule("OverAll", add(new ItemStack(Material.PAPER), "key:display.Name value:Pass"));
        assertEquals("display.Name", nbt.get("Key"));
        assertEquals("Pass", nbt.get("Value"));
        assertEquals("Secret", rule("OverAll", add(new ItemStack(Material.PAPER), "fuzzynbt:Secret")).get("FuzzyNBT"));
    }

    @Test
    public void addRefusesWithoutPermissionItemOrWorldAndDuplicates() throws Exception {
        hold(alex, new ItemStack(Material.DIAMOND));
        // Permission is checked before the held item: alex holds a diamond, yet the only reply is
        // no-permission.
        told(alex, "banit add", List.of(lang("error.no-permission")));
        told(admin, "banit add", List.of(lang("error.empty-hand")));
        hold(admin, new ItemStack(Material.DIAMOND));
        told(admin, "banit add world:nowhere", List.of(lang("error.world-not-exist")));
        // A bad world name stores nothing, not even an empty section.
        assertTrue(dm().getBannedWorlds().isEmpty());

        add(new ItemStack(Material.DIAMOND), "use:left");
        // The same item in the same section is a duplicate even with another mode and reason.
        told(admin, "banit add use:right reason:Other", List.of(lang("error.item-already-banned")));
        // Both DataManager and data.yml keep a single entry after the refused add.
        assertEquals(1, dm().getBannedItems("OverAll").size(), "the duplicate is rolled back");
        assertEquals(1, data().getConfigurationSection("BanInfo.OverAll.Item").getKeys(false).size());
        // The same item in another world's section is not a duplicate.
        add(new ItemStack(Material.DIAMOND), "world:world");

        // With HasFlag set to false, a second plain diamond in OverAll is stored, which raises the
        // count to 2.
        config("HasFlag", false);
        add(new ItemStack(Material.DIAMOND), "");
        assertEquals(2, dm().getBannedItems("OverAll").size());
    }

    @Test
    public void checkLooksInTheGivenWorldOrOverAll() {
        add(new ItemStack(Material.DIAMOND), "world:world");
        add(new ItemStack(Material.STONE), "range:all");
        hold(admin, new ItemStack(Material.DIAMOND, 7));
        // The amount, 7, does not matter; the diamond rule is found in world's section.
        told(admin, "banit check world:world", List.of(lang("command.item-already-banned")));
        // Without world: only OverAll is searched, so the world-only diamond is not found.
        told(admin, "banit check", List.of(lang("command.item-not-banned")));
        hold(admin, new ItemStack(Material.STONE, 1, (short) 5));
        // range:all matches the stone despite its damage value 5.
        told(admin, "banit check", List.of(lang("command.item-already-banned")));
        // A world: argument searches only that world's rules; the OverAll stone rule is not used
        // as a fallback.
        told(admin, "banit check world:world_nether", List.of(lang("command.item-not-banned")));
        told(admin, "banit check world:nowhere", List.of(lang("error.world-not-exist")));
        hold(admin, null);
        // With an empty hand, check answers empty-hand and does not report a ban state.
        told(admin, "banit check", List.of(lang("error.empty-hand")));
        told(alex, "banit check", List.of(lang("error.no-permission")));
    }

    @Test
    public void addBlockStoresTheClickedBlockOnTrue() {
        Block tnt = tnt();
        // The flags given with the command apply to the rule that is saved when the admin
        // confirms.
        startSession("banit addblock world:world use:break range:all reason:First reason:Last", "block.select-hint");
        // Clicking the block moves the session from the select step to the confirm step.
        until(admin, () -> clickBlock(tnt), lang("block.confirm-hint"));
        // Upper-case TRUE is accepted here and lower-case true below, so the answer is matched
        // without regard to case.
        until(admin, () -> server.chat(admin, "TRUE"), lang("command.add-success"));
        String serial = dm().getBannedBlocks("world").get(0);
        Map<String, Object> rule = rule("world", serial);
        assertEquals("TNT", rule.get("ID"));
        // use:break is stored as mode b.
        assertEquals("b", rule.get("Mode"));
        assertEquals(1, rule.get("Distinguish"));
        assertEquals("Last", rule.get("Reason"), "unlike add, the last reason: wins");
        assertEquals("b", data().getString("BanInfo.world.Block." + serial + ".Mode"));
    }

    @Test
    public void addBlockAsksAgainCancelsRefusesOrEndsOnLeaving() {
        Block tnt = tnt();
        startSession("banit addblock", "block.select-hint");
        // Chat text during the select step only repeats the select hint.
        until(admin, () -> server.chat(admin, "hello"), lang("block.select-hint"));
        until(admin, () -> clickBlock(tnt), lang("block.confirm-hint"));
        // Any answer other than true or false repeats the confirm hint and keeps the session open.
        until(admin, () -> server.chat(admin, "maybe"), lang("block.confirm-hint"));
        hold(admin, null);
        // true with an empty hand is refused, yet the session stays open, since the false that
        // follows still cancels it.
        until(admin, () -> server.chat(admin, "true"), lang("error.empty-hand"));
        until(admin, () -> server.chat(admin, "false"), lang("block.cancel-success"));
        // Cancelling stores nothing.
        assertTrue(dm().getBannedWorlds().isEmpty());

        // The same block confirmed twice: the first round saves it, the second is refused as a
        // duplicate.
        for (String answer : new String[]{"command.add-success", "error.block-already-banned"}) {
            startSession("banit addblock", "block.select-hint");
            until(admin, () -> clickBlock(tnt), lang("block.confirm-hint"));
            until(admin, () -> server.chat(admin, "true"), lang(answer));
        }
        settle(() -> dm().getBannedBlocks("OverAll").size() == 1, "the duplicate is rolled back");
        // The unknown world in the flags is reported only after confirmation, not when the command
        // starts.
        startSession("banit addblock world:nowhere", "block.select-hint");
        until(admin, () -> clickBlock(tnt), lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "true"), lang("error.world-not-exist"));

        startSession("banit addblock", "block.select-hint");
        // The old player object is kept to show that nothing more reaches the player who started
        // the session.
        StandInPlayer left = admin;
        server.quit(admin);
        // A fresh Admin joins; the clicks and answers below come from it, not from the player that
        // quit.
        admin = player("Admin", true);
        hold(admin, new ItemStack(Material.STICK));
        // Five click-and-true rounds give the ended session every chance to store a rule, yet the
        // count stays at 1.
        for (int i = 0; i < 5; i++) {
            clickBlock(tnt);
            server.chat(admin, "true");
        }
        // The wait lets any late reply from the session thread arrive before the checks.
        server.waitTicks(5);
        assertEquals(List.of(), left.getMessages(), "leaving ended the session");
        assertEquals(1, dm().getBannedBlocks("OverAll").size());
        told(alex, "banit addblock", List.of(lang("error.no-permission")));
    }

    @Test
    public void addEntityStoresTheClickedEntityOnTrue() {
        Entity cow = cow();
        // range:name is stored as Distinguish 2, and the entity's custom name Bessie becomes part
        // of the rule.
        startSession("banit addentity world:world_nether range:name reason:Moo", "entity.select-hint");
        // Entity sessions reply with the same confirm hint key as block sessions.
        until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, cow)), lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "true"), lang("command.add-success"));
        Map<String, Object> rule = rule("world_nether", dm().getBannedEntities("world_nether").get(0));
        assertEquals("COW", rule.get("EntityType"));
        assertEquals(2, rule.get("Distinguish"));
        assertEquals("Bessie", rule.get("Name"));
        assertEquals("Moo", rule.get("Reason"));
    }

    @Test
    public void addEntityAsksAgainCancelsRefusesOrEndsOnLeaving() {
        Entity cow = cow();
        for (String answer : new String[]{"command.add-success", "error.entity-already-banned"}) {
            // range:sort is stored as Distinguish 1, which is checked after the loop.
            startSession("banit addentity range:sort", "entity.select-hint");
            until(admin, () -> server.chat(admin, "hello"), lang("entity.select-hint"));
            until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, cow)), lang("block.confirm-hint"));
            // yes is not a valid answer, so the confirm hint comes back.
            until(admin, () -> server.chat(admin, "yes"), lang("block.confirm-hint"));
            until(admin, () -> server.chat(admin, "true"), lang(answer));
        }
        settle(() -> dm().getBannedEntities("OverAll").size() == 1, "the duplicate is rolled back");
        assertEquals(1, rule("OverAll", dm().getBannedEntities("OverAll").get(0)).get("Distinguish"));
        startSession("banit addentity world:nowhere", "entity.select-hint");
        until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, cow)), lang("block.confirm-hint"));
        hold(admin, null);
        // An empty hand at confirmation is refused without ending the session; with the stick
        // back, the same session goes on to the world check.
        until(admin, () -> server.chat(admin, "true"), lang("error.empty-hand"));
        hold(admin, new ItemStack(Material.STICK));
        until(admin, () -> server.chat(admin, "true"), lang("error.world-not-exist"));
        startSession("banit addentity", "entity.select-hint");
        until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, cow)), lang("block.confirm-hint"));
        until(admin, () -> server.chat(admin, "false"), lang("block.cancel-success"));

        startSession("banit addentity", "entity.select-hint");
        until(admin, () -> server.callEvent(new PlayerInteractEntityEvent(admin, cow)), lang("block.confirm-hint"));
        // The quit happens in the confirm step; the new Admin's true must not store a rule.
        server.quit(admin);
        admin = player("Admin", true);
        hold(admin, new ItemStack(Material.STICK));
        server.chat(admin, "true");
        server.waitTicks(5);
        assertEquals(1, dm().getBannedEntities("OverAll").size(), "leaving ended the session");
        told(alex, "banit addentity", List.of(lang("error.no-permission")));
    }

    @Test
    public void addEnchByEitherNameWithItsFlags() {
        // damage_all and Sharpness name the same enchantment, so the second add is a duplicate.
        told(admin, "banit addench damage_all", List.of(lang("command.add-success")));
        assertEquals("DAMAGE_ALL", rule("OverAll", dm().getBannedEnchantments("OverAll").get(0)).get("EnchName"));
        // Without level: the rule gets >0.
        assertEquals(">0", rule("OverAll", dm().getBannedEnchantments("OverAll").get(0)).get("Level"));
        told(admin, "banit addench Sharpness", List.of(lang("error.enchantment-already-banned")));

        // As with add, the first reason: wins; level:>=2 is stored as written, and shiftleft
        // becomes sl.
        told(admin, "banit addench knockback world:world level:>=2 use:shiftleft clear:false reason:Push reason:Later",
                List.of(lang("command.add-success")));
        String serial = dm().getBannedEnchantments("world").get(0);
        Map<String, Object> rule = rule("world", serial);
        assertEquals("KNOCKBACK", rule.get("EnchName"));
        assertEquals(">=2", rule.get("Level"));
        assertEquals("sl", rule.get("Mode"));
        assertEquals(false, rule.get("Clear"));
        assertEquals("Push", rule.get("Reason"));
        assertEquals(">=2", data().getString("BanInfo.world.Ench." + serial + ".Level"));

        told(admin, "banit addench nosuch", List.of(lang("error.enchantment-not-exist")));
        told(admin, "banit addench looting world:nowhere", List.of(lang("error.world-not-exist")));
        told(alex, "banit addench looting", List.of(lang("error.no-permission")));
        // Only OverAll and world hold rules; the refused adds created no sections.
        assertEquals(2, dm().getBannedWorlds().size());
    }

    @Test
    public void enchListsASwordAndAnEnchantedBook() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 5);
        hold(admin, sword);
        // A sword's enchantment is listed by its display name and level.
        told(admin, "banit ench", List.of(info("Sharpness", 5)));

        ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
        List<Object> stored = new ArrayList<>();
        // The stored enchantments are placed directly in the item's tag as a list of id/lvl maps,
        // with lvl as a Short.
        for (String[] e : new String[][]{{"minecraft:knockback", "2"}, {"minecraft:looting", "3"}}) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", e[0]);
            entry.put("lvl", Short.valueOf(e[1]));
            stored.add(entry);
        }
        book.standinTag().put("StoredEnchantments", stored);
        // The copy taken beforehand shows that ench only reads the book.
        ItemStack before = book.clone();
        hold(admin, book);
        told(admin, "banit ench", List.of(info("Knockback", 2), info("Looting", 3)));
        assertEquals(before, admin.getInventory().getItemInMainHand(), "the held book is not changed");

        hold(admin, new ItemStack(Material.ENCHANTED_BOOK));
        // A book without stored enchantments and an item without enchantments both give
        // no-enchantment; only an empty hand gives empty-hand.
        told(admin, "banit ench", List.of(lang("enchantment.no-enchantment")));
        hold(admin, new ItemStack(Material.STICK));
        told(admin, "banit ench", List.of(lang("enchantment.no-enchantment")));
        hold(admin, null);
        told(admin, "banit ench", List.of(lang("error.empty-hand")));
    }

    @Test
    public void setGivesAWorldWithRulesItsDisplayItem() {
        add(new ItemStack(Material.DIAMOND), "world:world");
        hold(admin, new ItemStack(Material.GRASS_BLOCK));
        // The held item becomes the display item of a world that already has rules.
        told(admin, "banit set world", List.of(lang("command.set-material-success")));
        assertEquals(Material.GRASS_BLOCK, dm().getWorldDisplayItem("world").getType());
        // The file keeps a string that starts with the material name.
        assertTrue(data().getString("BanInfo.world.DisplayItem").startsWith("GRASS_BLOCK"));
        // world_nether has no rules, so set is refused and no display item is created.
        told(admin, "banit set world_nether", List.of(lang("error.no-world-list-content").replace("{world}", "world_nether")));
        assertNull(dm().getWorldDisplayItem("world_nether"));
        hold(admin, null);
        told(admin, "banit set world", List.of(lang("error.empty-hand")));
    }

    @Test
    public void clearRemovesOneWorldOrAllAndClosesListScreens() {
        add(new ItemStack(Material.DIAMOND), "world:world");
        add(new ItemStack(Material.DIAMOND), "");
        console.clearMessages();
        // clear with a world name drops that section from DataManager and from data.yml and leaves
        // OverAll.
        run(console, "banit clear world");
        assertEquals(List.of(lang("command.clear-world-success").replace("{world}", "world")), console.getMessages());
        assertEquals(List.of("OverAll"), dm().getBannedWorlds());
        assertNull(data().get("BanInfo.world"));
        // A second clear of the same world is refused because it has no list content left.
        told(admin, "banit clear world", List.of(lang("error.no-world-list-content").replace("{world}", "world")));

        // Alex opens the world list screen, so the full clear below can be seen to close it; list
        // needs no admin permission.
        run(alex, "banit list");
        assertTrue(alex.getOpenInventory().getTopInventory().getHolder() instanceof WorldListInterface);
        told(alex, "banit clear", List.of(lang("error.no-permission")));
        told(admin, "banit clear", List.of(lang("command.clear-all-success")));
        assertTrue(dm().getBannedWorlds().isEmpty());
        assertNull(data().get("BanInfo.OverAll"));
        // A full clear closes open world list screens, including those of players without
        // permission.
        assertFalse(alex.getOpenInventory().getTopInventory().getHolder() instanceof WorldListInterface);
        // With nothing left, a second full clear is refused.
        told(admin, "banit clear", List.of(lang("error.no-world-bans")));
    }

    /** The admin, holding a stick, runs the session command and waits for its first hint. */
    private void startSession(String line, String hint) {
        hold(admin, new ItemStack(Material.STICK));
        // Clearing messages first keeps older hints from ending the wait.
        admin.clearMessages();
        run(admin, line);
        // The empty action only waits for the hint the command already sent.
        until(admin, () -> { }, lang(hint));
    }

    /** The session thread sends its reply before it rolls a duplicate back, so wait for the data. */
    private void settle(java.util.function.BooleanSupplier condition, String message) {
        // Polls for up to 100 ticks; the assert then reports the message if the condition never
        // became true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) server.waitTicks(1);
        assertTrue(condition.getAsBoolean(), message);
    }

    private Block tnt() {
        // Every call puts TNT at the same spot, so repeated sessions click the same block.
        Block block = server.getWorld("world").getBlockAt(3, 64, 3);
        block.setType(Material.TNT);
        return block;
    }

    private Entity cow() {
        Entity cow = server.getWorld("world").spawnEntity(new Location(server.getWorld("world"), 2, 64, 2), EntityType.COW);
        // This custom name is what range:name stores as Name.
        cow.setCustomName("Bessie");
        return cow;
    }

    private void clickBlock(Block block) {
        // A left-click on the block's top face, with no item in the event, is what the session
        // takes as the selection.
        server.callEvent(new PlayerInteractEvent(admin, Action.LEFT_CLICK_BLOCK, null, block, BlockFace.UP));
    }

    private String info(String name, int level) {
        // Fills {0} with the display name and {1} with the level, for example Sharpness and 5.
        return lang("enchantment.info").replace("{0}", name).replace("{1}", String.valueOf(level));
    }

    private DataManager dm() {
        return Banit.getDataManager();
    }

    private Map<String, Object> rule(String world, String serial) {
        return dm().getBannedInfo(world, serial);
    }

    private YamlConfiguration data() {
        // The file is loaded again on every call, so assertions see what was written to disk.
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "data.yml"));
    }
}
