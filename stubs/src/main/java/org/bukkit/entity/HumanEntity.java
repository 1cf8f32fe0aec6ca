/* Stand-in for the Bukkit API's HumanEntity: a player as an entity with an inventory and an open view. */
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    /** The open view; the player's own crafting view when nothing else is open. */
    InventoryView getOpenInventory();

    /** Closes the open view (firing InventoryCloseEvent) and opens one on the given inventory. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** @deprecated as in Bukkit: the main hand item. */
    @Deprecated
    ItemStack getItemInHand();
}
