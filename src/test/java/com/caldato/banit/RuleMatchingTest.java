/*
 * The rule branches every enforcement rests on, asked of the running plug-in's DataManager and
 * BanInfo: item match modes 0 (type and data), 1 (type only) and 2 (similar), Key/Value and fuzzy
 * NBT rules, the item index giving the first match in rule order across a mixed set, enchantment
 * level conditions (an enchantment stored twice is repaired), and a world's own rules answering
 * before those of the world the config's OverAll key names.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.caldato.banit.config.DataManager;
import com.caldato.banit.utils.BanInfo;
import com.caldato.banit.utils.BanMatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Each test adds rules straight through DataManager or the config, then asks DataManager or
 * BanInfo which serial answers; rules are added in an order that several assertions depend on.
 */
public class RuleMatchingTest extends ServerTest {
    /**
     * Fetched before every test so that it is the manager of the plug-in the current test runs
     * against.
     */
    private DataManager data;

    @BeforeEach
    void dataManager() {
        data = Banit.getDataManager();
    }

    @Test
    public void itemRulesMatchByModeAndNbtAndTheFirstInRuleOrderWins() {
        ItemStack named = meta(new ItemStack(Material.DIAMOND_SWORD), "Excalibur", null);
        item("typeData", new ItemStack(Material.DIAMOND_SWORD), 0, null, null, null);
        item("typeOnly", new ItemStack(Material.DIAMOND_SWORD), 1, null, null, null);
        item("similar", named, 2, null, null, null);
        item("stoneData1", new ItemStack(Material.STONE, 1, (short) 1), 0, null, null, null);
        // NBT rules ignore the rule's own type and its Distinguish.
        item("keyValue", new ItemStack(Material.STICK), 1, "display/Name", "Excalibur", null);
        item("fuzzy", new ItemStack(Material.STICK), 1, null, null, "Cursed");
        // A numeric value, "3", compared at the level of the item's first enchantment entry.
        item("numeric", new ItemStack(Material.STICK), 1, "Enchantments/0/lvl", "3", null);

        // A plain sword matches typeData and typeOnly but not "similar", which needs the name, so
        // typeData answers because it was added first.
        expectFirst(new ItemStack(Material.DIAMOND_SWORD), "typeData", "typeOnly");
        // Durability 5 fails typeData's data 0, so typeOnly answers.
        expectFirst(new ItemStack(Material.DIAMOND_SWORD, 1, (short) 5), "typeOnly");
        ItemStack namedStack = named.clone();
        namedStack.setAmount(3);
        // A different amount still counts as similar, so all four rules match and typeData comes
        // first.
        expectFirst(namedStack, "typeData", "typeOnly", "similar", "keyValue");
        ItemStack namedWorn = named.clone();
        namedWorn.setDurability((short) 5);
        // Durability 5 breaks both typeData and "similar", leaving typeOnly and the name rule.
        expectFirst(namedWorn, "typeOnly", "keyValue");
        // Only the NBT rule matches a named stick: typeOnly needs a sword, and the rules built
        // from sticks check NBT, not type.
        expectFirst(meta(new ItemStack(Material.STICK), "Excalibur", null), "keyValue");
        // A plain stick matches nothing even though three rules were built from sticks.
        expectFirst(new ItemStack(Material.STICK));
        // The fuzzy text "Cursed" only needs to appear inside the lore, here "A Cursed apple".
        expectFirst(meta(new ItemStack(Material.APPLE), null, List.of("A Cursed apple")), "fuzzy");
        expectFirst(new ItemStack(Material.STONE, 1, (short) 1), "stoneData1");
        expectFirst(new ItemStack(Material.STONE));
        ItemStack sharp = new ItemStack(Material.IRON_SWORD);
        sharp.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 3);
        expectFirst(sharp, "numeric");
        // The level-2 enchantment replaces level 3, so the numeric rule no longer matches.
        sharp.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 2);
        expectFirst(sharp);

        // Permissions: bi.ignore.<serial> skips that rule only, bi.op skips all unless ignored.
        List<String> order = matching("typeData", "typeOnly", "similar", "keyValue");
        StandInPlayer alex = player("Alex", false);
        // Ignoring the first serial lets the second one in order answer.
        alex.setPermission("bi.ignore." + order.get(0), true);
        assertEquals(order.get(1), data.isBannedItemStack(alex, "world", namedStack));
        alex.setPermission("bi.op", true);
        assertNull(data.isBannedItemStack(alex, "world", namedStack));
        // With the trailing true the first rule answers again, even though bi.op and the ignore
        // permission are set.
        assertEquals(order.get(0), data.isBannedItemStack(alex, "world", namedStack, true));

        // Each removal reaches the index: the next rule in order answers.
        for (String serial : order) {
            assertEquals(serial, data.isBannedItemStack(null, "world", namedStack));
            data.removeBannedItem("world", serial);
        }
        assertNull(data.isBannedItemStack(null, "world", namedStack));
    }

    @Test
    public void enchantmentLevelConditions() {
        // Each Level text maps to the levels from 1 to 4 it should match. "3" acts like "=3",
        // while "abc" and null are expected to match every level.
        Map<String, List<Integer>> cases = new LinkedHashMap<>();
        cases.put(">=3", List.of(3, 4));
        cases.put("<=2", List.of(1, 2));
        cases.put(">3", List.of(4));
        cases.put("<2", List.of(1));
        cases.put("=3", List.of(3));
        cases.put("3", List.of(3));
        cases.put("abc", List.of(1, 2, 3, 4));
        cases.put(null, List.of(1, 2, 3, 4));
        for (Map.Entry<String, List<Integer>> c : cases.entrySet()) {
            data.addBannedEnchantment("world", "level", "DAMAGE_ALL", true, "a", c.getKey(), "r");
            List<Integer> matched = new ArrayList<>();
            for (int level = 1; level <= 4; level++) {
                ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
                sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, level);
                // Knockback 9 adds a second, unrelated enchantment that must not change the
                // Sharpness result.
                sword.addUnsafeEnchantment(Enchantment.KNOCKBACK, 9);
                if ("level".equals(data.isBannedEnchantment(null, "world", sword))) matched.add(level);
            }
            assertEquals(c.getValue(), matched, "Level " + c.getKey());
            // The rule is removed before the next case, so only one "level" rule exists at a time.
            data.removeBannedEnchantment("world", "level");
        }

        // Sharpness stored twice, which the server refuses to read: the higher level counts.
        data.addBannedEnchantment("world", "twice", "DAMAGE_ALL", true, "a", ">3", "r");
        ItemStack twice = new ItemStack(Material.DIAMOND_SWORD);
        List<Object> entries = new ArrayList<>();
        for (short lvl : new short[]{1, 4}) {
            entries.add(new LinkedHashMap<String, Object>(Map.of("id", "minecraft:sharpness", "lvl", lvl)));
        }
        // The two Sharpness entries, at lvl 1 and 4, are written straight into the item's tag.
        // ">3" can match only if level 4 is the one that counts.
        twice.standinTag().put("Enchantments", entries);
        assertEquals("twice", data.isBannedEnchantment(null, "world", twice));
    }

    @Test
    public void aWorldsOwnRulesAnswerBeforeOverAll() throws Exception {
        World world = server.getWorld("world");
        ItemStack diamond = new ItemStack(Material.DIAMOND);
        // With only an OverAll rule, that rule answers for "world".
        item("globalItem", "OverAll", diamond, 1);
        assertMatch("globalItem", "OverAll", BanInfo.matchBannedItemStack(null, "world", diamond));
        item("worldItem", "world", diamond, 1);
        assertMatch("worldItem", "world", BanInfo.matchBannedItemStack(null, "world", diamond));
        // world_nether has no rules yet, so OverAll answers.
        assertMatch("globalItem", "OverAll", BanInfo.matchBannedItemStack(null, "world_nether", diamond));
        // A world rule that misses lets OverAll answer.
        item("worldWorn", "world_nether", new ItemStack(Material.DIAMOND, 1, (short) 7), 0);
        assertMatch("globalItem", "OverAll", BanInfo.matchBannedItemStack(null, "world_nether", diamond));

        Block obsidian = world.getBlockAt(3, 64, 3);
        obsidian.setType(Material.OBSIDIAN);
        data.addBannedBlockDirect("OverAll", "globalBlock", "OBSIDIAN", (byte) 0, 1, true, "a", "r");
        assertEquals("globalBlock", BanInfo.isBannedBlock("world", obsidian));
        data.addBannedBlockDirect("world", "worldBlock", "OBSIDIAN", (byte) 0, 1, true, "a", "r");
        assertEquals("worldBlock", BanInfo.isBannedBlock("world", obsidian));

        Entity cow = world.spawnEntity(new Location(world, 1, 64, 1), EntityType.COW);
        data.addBannedEntityDirect("OverAll", "globalCow", "COW", 0, "r");
        assertEquals("globalCow", BanInfo.isBannedEntity("world", cow));
        data.addBannedEntityDirect("world", "worldCow", "COW", 0, "r");
        assertEquals("worldCow", BanInfo.isBannedEntity("world", cow));

        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        sword.addUnsafeEnchantment(Enchantment.DAMAGE_ALL, 2);
        data.addBannedEnchantment("OverAll", "globalSharp", "DAMAGE_ALL", true, "a", ">0", "r");
        assertEquals("globalSharp", BanInfo.isBannedEnchantment(null, "world", sword));
        data.addBannedEnchantment("world", "worldSharp", "DAMAGE_ALL", true, "a", ">=5", "r");
        // The world rule ">=5" misses level 2, so OverAll still answers; the world rule "2" then
        // matches and takes over.
        assertEquals("globalSharp", BanInfo.isBannedEnchantment(null, "world", sword), "level misses in world");
        data.addBannedEnchantment("world", "worldSharp2", "DAMAGE_ALL", true, "a", "2", "r");
        assertEquals("worldSharp2", BanInfo.isBannedEnchantment(null, "world", sword));

        // The config's OverAll key names the world of the global rules.
        config("OverAll", "Everywhere");
        ItemStack emerald = new ItemStack(Material.EMERALD);
        item("renamed", "Everywhere", emerald, 1);
        assertMatch("renamed", "Everywhere", BanInfo.matchBannedItemStack(null, "world", emerald));
    }

    /** The rule in "world" that the index must give: the first of the matching serials in rule order. */
    private void expectFirst(ItemStack probe, String... matching) {
        List<String> order = matching(matching);
        // null is expected when none of the given serials match.
        assertEquals(order.isEmpty() ? null : order.get(0), data.isBannedItemStack(null, "world", probe),
                probe + " matches " + Arrays.toString(matching) + " of " + data.getBannedItems("world"));
    }

    /** The given serials in the world's rule order. */
    private List<String> matching(String... serials) {
        List<String> order = data.getBannedItems("world");
        // retainAll keeps the list's rule order and drops every serial that was not given.
        order.retainAll(List.of(serials));
        return order;
    }

    private void item(String serial, ItemStack item, int distinguish, String key, String value, String fuzzy) {
        // The reason is set to the serial, Clear is true and Mode is "a"; type and data are taken
        // from the stack.
        data.addBannedItem("world", serial, item, item.getType().toString(), item.getDurability(), distinguish,
                true, "a", serial, key, value, fuzzy);
    }

    private void item(String serial, String world, ItemStack item, int distinguish) {
        data.addBannedItem(world, serial, item, item.getType().toString(), item.getDurability(), distinguish,
                true, "a", serial, null, null, null);
    }

    private static ItemStack meta(ItemStack item, String name, List<String> lore) {
        // A null name or lore clears that part of the meta.
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private static void assertMatch(String serial, String world, BanMatch match) {
        assertNotNull(match);
        // Serial and world are compared as one string, so a failure shows both.
        assertEquals(serial + "@" + world, match.getSerialNumber() + "@" + match.getWorld());
    }
}
