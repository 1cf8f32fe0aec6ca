/*
 * Small helpers shared by the four BanIt screens: labelled icons, page arithmetic, title clipping,
 * language lookups and running an inventory change on the player's next tick. Nothing here holds
 * state; every screen builds and redraws its own inventory.
 */
package com.caldato.banit.gui;

import com.caldato.banit.Banit;

import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import pers.tany.yukinoaapi.interfacepart.scheduler.IScheduler;

final class GuiItems {
    /**
     * Every paged screen has six rows: five rows of entries and a last row of controls.
     */
    static final int SIZE = 54;
    static final int PAGE_SIZE = 45;
    static final int PREVIOUS_SLOT = 45;
    static final int MIDDLE_SLOT = 49;
    static final int NEXT_SLOT = 53;

    private GuiItems() {
    }

    /**
     * Returns `base` (changed in place) with the given name and lore; a null name keeps the
     * stack's own name, and a stack without meta, such as air, is returned as it is.
     */
    static ItemStack label(ItemStack base, String name, List<String> lore) {
        ItemMeta meta = base.getItemMeta();
        if (meta == null) return base;
        if (name != null) meta.setDisplayName(name);
        meta.setLore(lore);
        base.setItemMeta(meta);
        return base;
    }

    static ItemStack label(Material material, String name, List<String> lore) {
        return label(new ItemStack(material), name, lore);
    }

    /**
     * Language text with `{0}`, `{1}`, ... replaced by the arguments in order.
     */
    static String text(String key, Object... args) {
        String message = Banit.getLanguageManager().getMessage(key);
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }

    /**
     * Old clients refuse titles longer than 32 characters, so longer ones keep their first 29
     * and end in "...".
     */
    static String title(String title) {
        return title.length() <= 32 ? title : title.substring(0, 29) + "...";
    }

    /**
     * Number of pages for `count` entries; an empty screen still has one page.
     */
    static int pages(int count) {
        return Math.max(1, (count + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    /**
     * The page-turn button, with "page x/y" as its lore.
     */
    private static ItemStack pageButton(String key, int page, int pages) {
        return label(Material.ARROW, text(key), Collections.singletonList(text("gui.page", page, pages)));
    }

    /**
     * Puts the previous and next buttons into the control row, each only where that page exists.
     */
    static void pageButtons(Inventory inventory, int page, int pages) {
        if (page > 1) inventory.setItem(PREVIOUS_SLOT, pageButton("gui.previous-page", page, pages));
        if (page < pages) inventory.setItem(NEXT_SLOT, pageButton("gui.next-page", page, pages));
    }

    /**
     * The page a click on `slot` turns to: one back or one on for the page buttons, or 0 when the
     * slot is no page button or that page does not exist.
     */
    static int turn(int slot, int page, int pages) {
        if (slot == PREVIOUS_SLOT && page > 1) return page - 1;
        if (slot == NEXT_SLOT && page < pages) return page + 1;
        return 0;
    }

    /**
     * The world name as shown in the screens: the OverAll key reads as gui.global.
     */
    static String worldName(String world) {
        return world.equals(Banit.getConfigManager().getOverAll()) ? text("gui.global") : world;
    }

    /**
     * Opening or closing a view inside its own click event is unsafe on Bukkit, so screens switch
     * on the player's next tick.
     */
    static void later(Player player, Runnable task) {
        IScheduler.runAtEntity(Banit.plugin, player, task);
    }
}
