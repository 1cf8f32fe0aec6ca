/* Stand-in for the Bukkit API's InventoryAction: what an inventory click does. */
package org.bukkit.event.inventory;

public enum InventoryAction {
    PICKUP_ALL, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, UNKNOWN
}
