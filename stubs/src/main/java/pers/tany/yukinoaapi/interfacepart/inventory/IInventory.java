/* Stand-in for YukinoaAPI's IInventory: opens an inventory holder's screen for a player. */
package pers.tany.yukinoaapi.interfacepart.inventory;

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;

public interface IInventory {
    static void openInventory(InventoryHolder holder, Player player) {
        player.openInventory(holder.getInventory());
    }
}
