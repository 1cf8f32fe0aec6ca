/* Stand-in for the Bukkit API's InventoryType: here only its nested SlotType, the kind of a clicked slot. */
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        RESULT, CRAFTING, CONTAINER, QUICKBAR, OUTSIDE
    }
}
