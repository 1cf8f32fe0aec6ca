/*
 * Stand-in for NBT-API's NBTItem: the tag of an item stack as a compound. It works on a private clone
 * of the stack, so edits reach only the stack that getItem() returns.
 */
package de.tr7zw.nbtapi;

import org.bukkit.inventory.ItemStack;

public class NBTItem extends NBTCompound {
    private final ItemStack item;

    public NBTItem(ItemStack item) {
        this(item.clone(), true);
    }

    private NBTItem(ItemStack own, boolean owned) {
        super(own.standinTag());
        this.item = own;
    }

    /** A new stack: the wrapped one with the tag as edited here. */
    public ItemStack getItem() {
        return item.clone();
    }
}
