/*
 * The `banit list` overview: one entry per world that has rules, shown as the world's display item
 * from `banit set` or a chest, named after the world and with its rule counts in the lore. Five
 * rows of worlds a page, the global (OverAll) entry first and the rest by name; the last row holds
 * the page buttons. A click on a world opens that world's rule list at page 1. No item can be
 * taken out.
 */
package com.caldato.banit.gui;

import com.caldato.banit.Banit;
import com.caldato.banit.config.DataManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class WorldListInterface implements InventoryHolder {
    private final Player player;
    private final Inventory inventory;
    /**
     * The page shown, from 1; page buttons redraw this same inventory.
     */
    private int page;
    /**
     * The worlds in the order drawn, so a slot maps back to its world.
     */
    private List<String> worlds = new ArrayList<>();

    public WorldListInterface(Player player, int page) {
        this.player = player;
        this.page = page;
        this.inventory = Bukkit.createInventory(this, GuiItems.SIZE, GuiItems.title(GuiItems.text("gui.world-list-title")));
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Reads the worlds afresh and fills the page; a page past the end shows the last one.
     */
    private void draw() {
        DataManager dataManager = Banit.getDataManager();
        String overAll = Banit.getConfigManager().getOverAll();
        worlds = dataManager.getBannedWorlds();
        worlds.sort((a, b) -> a.equals(overAll) ? -1 : b.equals(overAll) ? 1 : a.compareTo(b));
        int pages = GuiItems.pages(worlds.size());
        page = Math.max(1, Math.min(page, pages));
        inventory.clear();
        for (int slot = 0; slot < GuiItems.PAGE_SIZE; slot++) {
            int index = (page - 1) * GuiItems.PAGE_SIZE + slot;
            if (index >= worlds.size()) break;
            String world = worlds.get(index);
            ItemStack display = dataManager.getWorldDisplayItem(world);
            ItemStack icon = display != null ? display.clone() : new ItemStack(Material.CHEST);
            icon.setAmount(1);
            inventory.setItem(slot, GuiItems.label(icon, GuiItems.worldName(world), Arrays.asList(
                    GuiItems.text("gui.item-count", dataManager.getBannedItems(world).size()),
                    GuiItems.text("gui.block-count", dataManager.getBannedBlocks(world).size()),
                    GuiItems.text("gui.entity-count", dataManager.getBannedEntities(world).size()),
                    GuiItems.text("gui.enchantment-count", dataManager.getBannedEnchantments(world).size()),
                    GuiItems.text("gui.open-hint"))));
        }
        GuiItems.pageButtons(inventory, page, pages);
    }

    /**
     * Every click is cancelled; only clicks on this screen's own slots do anything.
     */
    public void onClick(InventoryClickEvent evt) {
        evt.setCancelled(true);
        int slot = evt.getRawSlot();
        int pages = GuiItems.pages(worlds.size());
        int index = (page - 1) * GuiItems.PAGE_SIZE + slot;
        int turned = GuiItems.turn(slot, page, pages);
        if (turned != 0) {
            page = turned;
            draw();
        } else if (slot >= 0 && slot < GuiItems.PAGE_SIZE && index < worlds.size()) {
            String world = worlds.get(index);
            GuiItems.later(player, () -> player.openInventory(new ListInterface(player, 1, world).getInventory()));
        }
    }
}
