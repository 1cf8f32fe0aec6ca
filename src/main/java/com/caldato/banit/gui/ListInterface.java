/*
 * The `banit list <world>` screen: one entry per rule of the world, items first, then blocks,
 * entities and enchantments, each group by serial. An item rule shows its stored stack, a block
 * rule its material, entity and enchantment rules a plain icon; the lore gives serial, type, mode,
 * clear and reason. Five rows of rules a page; the last row holds the page buttons and the way
 * back to the overview. An admin's click on a rule removes it through DataManager and redraws the
 * page; other clicks do nothing. No item can be taken out.
 */
package com.caldato.banit.gui;

import com.caldato.banit.Banit;
import com.caldato.banit.command.Commands;
import com.caldato.banit.config.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import pers.tany.yukinoaapi.interfacepart.serializer.ISerializer;

public class ListInterface implements InventoryHolder {
    private final Player player;
    private final String world;
    private final Inventory inventory;
    /**
     * The page shown, from 1; page turns and removals redraw this same inventory.
     */
    private int page;
    /**
     * The serials in the order drawn, so a slot maps back to its rule.
     */
    private List<String> serials = new ArrayList<>();

    public ListInterface(Player player, int page, String world) {
        this.player = player;
        this.page = page;
        this.world = world;
        this.inventory = Bukkit.createInventory(this, GuiItems.SIZE,
                GuiItems.title(GuiItems.text("gui.list-title", GuiItems.worldName(world))));
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Reads the world's rules afresh and fills the page; a page past the end shows the last one.
     */
    private void draw() {
        DataManager dataManager = Banit.getDataManager();
        serials = new ArrayList<>();
        for (List<String> group : List.of(dataManager.getBannedItems(world), dataManager.getBannedBlocks(world),
                dataManager.getBannedEntities(world), dataManager.getBannedEnchantments(world))) {
            Collections.sort(group);
            serials.addAll(group);
        }
        int pages = GuiItems.pages(serials.size());
        page = Math.max(1, Math.min(page, pages));
        inventory.clear();
        for (int slot = 0; slot < GuiItems.PAGE_SIZE; slot++) {
            int index = (page - 1) * GuiItems.PAGE_SIZE + slot;
            if (index >= serials.size()) break;
            Map<String, Object> info = dataManager.getBannedInfo(world, serials.get(index));
            if (info != null) inventory.setItem(slot, icon(serials.get(index), info));
        }
        GuiItems.pageButtons(inventory, page, pages);
        inventory.setItem(GuiItems.MIDDLE_SLOT, GuiItems.label(Material.ARROW, GuiItems.text("gui.back"), null));
    }

    /**
     * The entry for one rule. A stored stack that cannot be read falls back to a paper icon.
     */
    private ItemStack icon(String serial, Map<String, Object> info) {
        String type = String.valueOf(info.get("Type"));
        ItemStack icon = null;
        String name = null;
        if ("Item".equals(type)) {
            try {
                icon = ISerializer.deserializeItemStack((String) info.get("ItemStack"));
            } catch (Exception e) {
                icon = null;
            }
            if (icon == null || icon.getType() == Material.AIR) {
                icon = new ItemStack(Material.PAPER);
                name = String.valueOf(info.get("ID"));
            }
        } else if ("Block".equals(type)) {
            Material material = Material.matchMaterial(String.valueOf(info.get("ID")));
            icon = new ItemStack(material == null || material == Material.AIR ? Material.PAPER : material);
            name = info.get("ID") + ":" + info.get("Data");
        } else if ("Entity".equals(type)) {
            icon = new ItemStack(Material.EGG);
            name = String.valueOf(info.get("EntityType"));
        } else {
            icon = new ItemStack(Material.ENCHANTED_BOOK);
            name = info.get("EnchName") + " " + info.get("Level");
        }
        icon.setAmount(1);
        List<String> lore = new ArrayList<>();
        lore.add(GuiItems.text("gui.serial", serial));
        lore.add(GuiItems.text("gui.type", GuiItems.text("gui.type-" + type.toLowerCase())));
        // Entity rules have no mode and no clear flag, so those lines are left out for them.
        if (info.get("Mode") != null) lore.add(GuiItems.text("gui.mode", info.get("Mode")));
        if (info.get("Clear") != null) lore.add(GuiItems.text("gui.clear", info.get("Clear")));
        lore.add(GuiItems.text("gui.reason", info.get("Reason")));
        if (Commands.isAdmin(player)) lore.add(GuiItems.text("gui.remove-hint"));
        return GuiItems.label(icon, name, lore);
    }

    /**
     * Every click is cancelled; a rule is removed only by an admin's click on its entry.
     */
    public void onClick(InventoryClickEvent evt) {
        evt.setCancelled(true);
        int slot = evt.getRawSlot();
        int pages = GuiItems.pages(serials.size());
        int index = (page - 1) * GuiItems.PAGE_SIZE + slot;
        int turned = GuiItems.turn(slot, page, pages);
        if (turned != 0) {
            page = turned;
            draw();
        } else if (slot == GuiItems.MIDDLE_SLOT) {
            GuiItems.later(player, () -> player.openInventory(new WorldListInterface(player, 1).getInventory()));
        } else if (slot >= 0 && slot < GuiItems.PAGE_SIZE && index < serials.size() && Commands.isAdmin(player)) {
            remove(serials.get(index));
            draw();
        }
    }

    /**
     * Removes the rule by the category its Type names; a rule already gone is left alone.
     */
    private void remove(String serial) {
        DataManager dataManager = Banit.getDataManager();
        Map<String, Object> info = dataManager.getBannedInfo(world, serial);
        if (info == null) return;
        switch (String.valueOf(info.get("Type"))) {
            case "Item": dataManager.removeBannedItem(world, serial); break;
            case "Block": dataManager.removeBannedBlock(world, serial); break;
            case "Entity": dataManager.removeBannedEntity(world, serial); break;
            case "Ench": dataManager.removeBannedEnchantment(world, serial); break;
            default: return;
        }
        player.sendMessage(GuiItems.text("gui.rule-removed", serial));
    }
}
