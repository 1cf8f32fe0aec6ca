/*
 * Stand-in for the Bukkit API's Inventory: a fixed number of slots holding item stacks (null for
 * an empty slot). Implemented by standin.StandInInventory.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public interface Inventory {

    int getSize();

    /** The live stack in the slot, or null when it is empty. */
    ItemStack getItem(int index);

    /** Stores a copy of the item; null, AIR or an amount below 1 empties the slot. */
    void setItem(int index, ItemStack item);

    /**
     * Adds the items, topping up similar stacks first and then filling empty slots; returns what
     * did not fit, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /**
     * Takes each item's amount out of similar stacks, first slots first; returns what could not be
     * taken, keyed by the argument's index.
     */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);

    /** Empties every slot whose stack equals the item (amount included). */
    void remove(ItemStack item);

    /** The slots' live stacks in a new array. */
    ItemStack[] getContents();

    void clear();

    boolean contains(Material material);

    InventoryHolder getHolder();
}
