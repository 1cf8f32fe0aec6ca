/*
 * The four screens (`banit list`, `banit list <world>`, `banit adds`, `banit nbt`)
 * opened by the real command and driven by click and close events fired through the server.
 */
package com.caldato.banit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caldato.banit.config.DataManager;
import com.caldato.banit.gui.AddInterface;
import com.caldato.banit.gui.ListInterface;
import com.caldato.banit.gui.NBTBrowserInterface;
import com.caldato.banit.gui.WorldListInterface;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

public class GuiTest extends ServerTest {
    private DataManager data;

    @BeforeEach
    void join() {
        admin = player("Admin", true);
        data = Banit.getDataManager();
    }

    /** Clicks, checks the click was cancelled, and lets a screen switch (next tick) happen. */
    private void press(StandInPlayer p, int slot) {
        assertTrue(inventoryClick(p, slot).isCancelled(), "click on slot " + slot + " cancelled");
        server.waitTicks(2);
    }

    private InventoryHolder holder(StandInPlayer p) {
        return p.getOpenInventory().getTopInventory().getHolder();
    }

    private ItemStack slot(StandInPlayer p, int slot) {
        return p.getOpenInventory().getTopInventory().getItem(slot);
    }

    private String name(StandInPlayer p, int slot) {
        return slot(p, slot).getItemMeta().getDisplayName();
    }

    private List<String> lore(StandInPlayer p, int slot) {
        return slot(p, slot).getItemMeta().getLore();
    }

    /** The slot of the open screen whose entry's name starts with the text. */
    private int find(StandInPlayer p, String prefix) {
        for (int i = 0; i < 45; i++) {
            if (slot(p, i) != null && name(p, i).startsWith(prefix)) return i;
        }
        throw new AssertionError("no entry " + prefix);
    }

    @Test
    public void worldListShowsWorldsOpensOneAndPages() {
        add(Material.STONE, "");
        add(Material.DIRT, "world:world_nether");
        add(new ItemStack(Material.DIRT, 1, (short) 1), "world:world_nether");
        hold(admin, new ItemStack(Material.DIAMOND));
        run(admin, "banit set world_nether");

        run(admin, "banit list");
        assertTrue(holder(admin) instanceof WorldListInterface);
        assertEquals(lang("gui.world-list-title"), admin.getOpenInventory().getTitle());
        // OverAll comes first, as a chest named "Global"; world_nether shows its display item.
        assertEquals(Material.CHEST, slot(admin, 0).getType());
        assertEquals(lang("gui.global"), name(admin, 0));
        assertEquals(lang("gui.item-count", 1), lore(admin, 0).get(0));
        assertEquals(Material.DIAMOND, slot(admin, 1).getType());
        assertEquals("world_nether", name(admin, 1));
        assertEquals(List.of(lang("gui.item-count", 2), lang("gui.block-count", 0), lang("gui.entity-count", 0),
                lang("gui.enchantment-count", 0), lang("gui.open-hint")), lore(admin, 1));
        assertNull(slot(admin, 45));
        assertNull(slot(admin, 53));
        // The display item itself is not renamed by the screen.
        assertFalse(data.getWorldDisplayItem("world_nether").getItemMeta().hasDisplayName());

        // A click on a world opens its list; the back button returns to the overview.
        press(admin, 1);
        assertTrue(holder(admin) instanceof ListInterface);
        assertEquals(lang("gui.list-title", "world_nether"), admin.getOpenInventory().getTitle());
        assertEquals(Material.DIRT, slot(admin, 0).getType());
        assertEquals(Material.DIRT, slot(admin, 1).getType());
        press(admin, 49);
        assertTrue(holder(admin) instanceof WorldListInterface);
        // A click in the player's own inventory below is cancelled too and changes nothing.
        press(admin, 60);
        assertTrue(holder(admin) instanceof WorldListInterface);

        // 46 more worlds with rules: the overview takes two pages.
        server.sync(() -> {
            for (int i = 0; i < 46; i++) data.addBannedEntityDirect(String.format("w%02d", i), "ent" + i, "ZOMBIE", 0, "r");
        });
        run(admin, "banit list");
        assertNotNull(slot(admin, 44));
        assertNull(slot(admin, 45));
        assertEquals(lang("gui.next-page"), name(admin, 53));
        // Page 2: w44, w45 and world_nether (OverAll, then by name).
        press(admin, 53);
        assertEquals("w45", name(admin, 1));
        assertEquals("world_nether", name(admin, 2));
        assertNull(slot(admin, 3));
        assertEquals(lang("gui.previous-page"), name(admin, 45));
        assertNull(slot(admin, 53));
        press(admin, 1);
        assertTrue(holder(admin) instanceof ListInterface);
        assertEquals(Material.EGG, slot(admin, 0).getType());
        assertEquals("ZOMBIE", name(admin, 0));
    }

    @Test
    public void worldRulesShowEachKindAndOnlyAdminsRemove() {
        String itemSerial = add(Material.STONE, "use:right reason:Cheating");
        run(admin, "banit addench sharpness use:drop");
        server.sync(() -> {
            data.addBannedBlockDirect("OverAll", "blk0000001", "OBSIDIAN", (byte) 0, 0, true, "b", "NoBreak");
            data.addBannedEntityDirect("OverAll", "ent0000001", "ZOMBIE", 0, "NoZombie");
        });

        // A non-admin with bi.list sees the rules but cannot remove them.
        StandInPlayer guest = player("Guest", false);
        run(guest, "bi list OverAll");
        assertTrue(holder(guest) instanceof ListInterface);
        assertEquals(lang("gui.list-title", lang("gui.global")), guest.getOpenInventory().getTitle());
        assertEquals(Material.STONE, slot(guest, 0).getType());
        assertEquals(List.of(lang("gui.serial", itemSerial), lang("gui.type", lang("gui.type-item")), lang("gui.mode", "r"),
                lang("gui.clear", true), lang("gui.reason", "Cheating")), lore(guest, 0));
        assertEquals(Material.OBSIDIAN, slot(guest, 1).getType());
        assertEquals("OBSIDIAN:0", name(guest, 1));
        assertEquals(List.of(lang("gui.serial", "blk0000001"), lang("gui.type", lang("gui.type-block")), lang("gui.mode", "b"),
                lang("gui.clear", true), lang("gui.reason", "NoBreak")), lore(guest, 1));
        // Entity rules have neither mode nor clear.
        assertEquals(Material.EGG, slot(guest, 2).getType());
        assertEquals(List.of(lang("gui.serial", "ent0000001"), lang("gui.type", lang("gui.type-entity")),
                lang("gui.reason", "NoZombie")), lore(guest, 2));
        assertEquals(Material.ENCHANTED_BOOK, slot(guest, 3).getType());
        assertEquals("DAMAGE_ALL >0", name(guest, 3));
        assertEquals(lang("gui.mode", "d"), lore(guest, 3).get(2));
        assertEquals(lang("gui.back"), name(guest, 49));
        for (int i = 0; i < 4; i++) press(guest, i);
        assertEquals(4, data.getAllBannedInfo("OverAll").size());
        assertTrue(holder(guest) instanceof ListInterface);

        // An admin's entries carry the remove hint; each click removes the first rule and redraws.
        run(admin, "banit list OverAll");
        assertEquals(lang("gui.remove-hint"), lore(admin, 0).get(5));
        press(admin, 1);
        assertTrue(admin.getMessages().contains(lang("gui.rule-removed", "blk0000001")));
        assertTrue(data.getBannedBlocks("OverAll").isEmpty());
        assertEquals(Material.EGG, slot(admin, 1).getType());
        press(admin, 0);
        press(admin, 0);
        assertEquals(Material.ENCHANTED_BOOK, slot(admin, 0).getType());
        press(admin, 0);
        assertNull(slot(admin, 0));
        assertTrue(data.getBannedWorlds().isEmpty());
        // The removals reached the storage, not only the cache.
        server.sync(() -> data.reload());
        assertTrue(data.getAllBannedInfo("OverAll").isEmpty());
        // Emptied rule sections left in data.yml do not bring the world back.
        assertTrue(data.getBannedWorlds().isEmpty());
    }

    @Test
    public void worldRulesPageAcrossTwoPages() {
        for (int i = 0; i < 46; i++) add(new ItemStack(Material.STONE, 1, (short) i), "");
        assertEquals(46, data.getBannedItems("OverAll").size());
        run(admin, "banit list OverAll");
        assertNotNull(slot(admin, 44));
        assertNull(slot(admin, 45));
        assertEquals(lang("gui.next-page"), name(admin, 53));
        press(admin, 53);
        assertTrue(holder(admin) instanceof ListInterface);
        assertNotNull(slot(admin, 0));
        assertNull(slot(admin, 1));
        assertEquals(lang("gui.previous-page"), name(admin, 45));
        assertNull(slot(admin, 53));
        // Removing the only rule of page 2 leaves one page, which is shown.
        press(admin, 0);
        assertEquals(45, data.getBannedItems("OverAll").size());
        assertNotNull(slot(admin, 44));
        assertNull(slot(admin, 45));
        assertNull(slot(admin, 53));
    }

    @Test
    public void addScreenAddsItemsRollsBackDuplicatesAndReturnsThem() {
        run(admin, "banit adds use:right reason:Gui");
        assertTrue(holder(admin) instanceof AddInterface);
        assertEquals(lang("gui.add-interface-hint"), last(admin));
        // Clicks are not cancelled here: the player puts items in freely.
        assertFalse(inventoryClick(admin, 0).isCancelled());
        server.sync(() -> {
            admin.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.STONE, 3));
            admin.getOpenInventory().getTopInventory().setItem(5, new ItemStack(Material.DIAMOND));
            admin.getOpenInventory().getTopInventory().setItem(7, new ItemStack(Material.STONE, 1));
        });
        admin.clearMessages();
        server.sync(() -> admin.closeInventory());
        // Slot order: STONE added, DIAMOND added, the second STONE rolled back by HasFlag.
        assertEquals(List.of(lang("command.add-success"), lang("command.add-success"), lang("error.item-already-banned")),
                admin.getMessages());
        assertEquals(2, data.getBannedItems("OverAll").size());
        for (String serial : data.getBannedItems("OverAll")) {
            Map<String, Object> info = data.getBannedInfo("OverAll", serial);
            assertEquals("r", info.get("Mode"));
            assertEquals("Gui", info.get("Reason"));
        }
        assertFalse(holder(admin) instanceof AddInterface);
        assertTrue(admin.getInventory().contains(Material.DIAMOND));
        int stones = 0;
        for (ItemStack item : admin.getInventory().getContents()) {
            if (item != null && item.getType() == Material.STONE) stones += item.getAmount();
        }
        assertEquals(4, stones);

        // The world check of `add` applies: an unknown world adds nothing.
        run(admin, "banit adds world:nowhere");
        server.sync(() -> admin.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.DIRT)));
        admin.clearMessages();
        server.sync(() -> admin.closeInventory());
        assertEquals(List.of(lang("error.world-not-exist")), admin.getMessages());
        assertEquals(List.of("OverAll"), data.getBannedWorlds());
        assertTrue(admin.getInventory().contains(Material.DIRT));
    }

    @Test
    public void nbtBrowserNavigatesGoesBackAndPicksValue() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Excalibur");
        meta.setLore(List.of("Old", "Sharp"));
        sword.setItemMeta(meta);
        sword.addEnchantment(Enchantment.DAMAGE_ALL, 5);
        hold(admin, sword);

        run(admin, "banit nbt");
        assertTrue(holder(admin) instanceof NBTBrowserInterface);
        assertEquals("§b/ §7(Root)", admin.getOpenInventory().getTitle());
        assertNull(slot(admin, 45), "no back entry at the root");
        assertEquals(lang("gui.nbt-open-hint"), lore(admin, find(admin, "§bdisplay/")).get(0));

        // Into the enchantment list, its first element, and back up twice.
        press(admin, find(admin, "§aEnchantments/"));
        assertEquals("§b/Enchantments/", admin.getOpenInventory().getTitle());
        press(admin, find(admin, "§b[0]"));
        assertEquals("§b/Enchantments/0/", admin.getOpenInventory().getTitle());
        assertEquals(Material.PAPER, slot(admin, find(admin, "§eid: ")).getType());
        assertEquals(lang("gui.back"), name(admin, 45));
        press(admin, 45);
        assertEquals("§b/Enchantments/", admin.getOpenInventory().getTitle());
        press(admin, 45);
        assertEquals("§b/ §7(Root)", admin.getOpenInventory().getTitle());

        // The lore list counts its lines, and each line is a value.
        press(admin, find(admin, "§bdisplay/"));
        press(admin, find(admin, "§aLore/ §7(List[2])"));
        assertEquals(lang("gui.nbt-select-hint"), lore(admin, find(admin, "§e[1]: §fSharp")).get(0));
        press(admin, 45);

        // A value entry adds a global key/value rule and closes the screen.
        int name = find(admin, "§eName: ");
        assertEquals(lang("gui.nbt-select-hint"), lore(admin, name).get(0));
        admin.clearMessages();
        press(admin, name);
        assertEquals(List.of(lang("command.add-success")), admin.getMessages());
        assertFalse(holder(admin) instanceof NBTBrowserInterface);
        Map<String, Object> info = data.getBannedInfo("OverAll", data.getBannedItems("OverAll").get(0));
        assertEquals("display/Name", info.get("Key"));
        assertEquals("Excalibur", info.get("Value"));

        // The same value again is rolled back by HasFlag.
        run(admin, "banit nbt");
        press(admin, find(admin, "§bdisplay/"));
        admin.clearMessages();
        press(admin, find(admin, "§eName: "));
        assertEquals(List.of(lang("error.item-already-banned")), admin.getMessages());
        assertEquals(1, data.getBannedItems("OverAll").size());

        // An item without NBT is refused and no browser opens.
        hold(admin, new ItemStack(Material.STICK));
        run(admin, "banit nbt");
        assertEquals(lang("nbt.no-nbt"), last(admin));
        assertFalse(holder(admin) instanceof NBTBrowserInterface);
    }
}
