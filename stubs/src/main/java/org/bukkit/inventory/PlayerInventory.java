/*
 * Stand-in for the Bukkit API's PlayerInventory: 41 slots, 0-35 storage (0-8 the hotbar), 36
 * boots, 37 leggings, 38 chestplate, 39 helmet, 40 off hand. Implemented by
 * standin.StandInPlayerInventory.
 */
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface PlayerInventory extends Inventory {

    ItemStack getHelmet();

    void setHelmet(ItemStack item);

    ItemStack getChestplate();

    void setChestplate(ItemStack item);

    ItemStack getLeggings();

    void setLeggings(ItemStack item);

    ItemStack getBoots();

    void setBoots(ItemStack item);

    /** @deprecated as in Bukkit: the main hand. */
    @Deprecated
    ItemStack getItemInHand();

    /** @deprecated as in Bukkit: the main hand. */
    @Deprecated
    void setItemInHand(ItemStack item);

    /** The held hotbar slot's stack; an AIR stack of amount 0 when it is empty (never null). */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    /** The off hand's stack; an AIR stack of amount 0 when it is empty (never null). */
    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);

    /** The held hotbar slot, 0-8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    @Override
    HumanEntity getHolder();
}
