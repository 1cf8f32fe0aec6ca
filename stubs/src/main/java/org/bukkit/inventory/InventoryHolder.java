/*
 * Stand-in for the Bukkit API's InventoryHolder: something that owns an inventory (a player, a
 * chest, a plug-in's menu).
 */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
