/*
 * Stand-in for the Bukkit API's InventoryView: what a player has open, a top inventory over their
 * own (bottom) inventory, with the cursor item and Bukkit's raw slot numbering: top slots first
 * (0..top size-1), then, for a player inventory below, its storage slots 9-35 and then the hotbar
 * 0-8.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public class InventoryView {

    /** The raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;

    private final Inventory top;
    private final Inventory bottom;
    private final HumanEntity player;
    private final String title;
    private ItemStack cursor;

    public InventoryView(Inventory top, Inventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return title;
    }

    /** The stack held on the cursor in this view, or null. */
    public ItemStack getCursor() {
        return cursor;
    }

    public void setCursor(ItemStack item) {
        cursor = item == null || item.getType().isAir() ? null : item;
    }

    /** Top slots plus the bottom's visible slots (36 for a player inventory). */
    public int countSlots() {
        return top.getSize() + bottomSlots();
    }

    private int bottomSlots() {
        return bottom instanceof PlayerInventory ? 36 : bottom.getSize();
    }

    /** The inventory a raw slot belongs to; null for a slot outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1) return null;
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            throw new IllegalArgumentException("Slot " + rawSlot + " is outside the view (" + countSlots() + " slots)");
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot index within its own inventory for a raw slot. */
    public int convertSlot(int rawSlot) {
        int size = top.getSize();
        if (rawSlot < size) return rawSlot;
        int slot = rawSlot - size;
        if (bottom instanceof PlayerInventory) return slot >= 27 ? slot - 27 : slot + 9;
        return slot;
    }

    /** The live stack at a raw slot, or null (also for a slot outside the window). */
    public ItemStack getItem(int rawSlot) {
        Inventory inventory = getInventory(rawSlot);
        return inventory == null ? null : inventory.getItem(convertSlot(rawSlot));
    }

    /** Sets the stack at a raw slot; a slot outside the window is ignored. */
    public void setItem(int rawSlot, ItemStack item) {
        Inventory inventory = getInventory(rawSlot);
        if (inventory != null) inventory.setItem(convertSlot(rawSlot), item);
    }
}
