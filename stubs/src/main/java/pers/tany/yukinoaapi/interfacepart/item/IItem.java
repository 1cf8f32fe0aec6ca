/* Stand-in for YukinoaAPI's IItem: empty-stack checks. */
package pers.tany.yukinoaapi.interfacepart.item;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public interface IItem {
    /** Null, air or an amount of 0 or less. */
    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    /** Whether the player's main hand is empty. */
    @SuppressWarnings("deprecation")
    static boolean isEmptyHand(Player player) {
        return isEmpty(player.getItemInHand());
    }
}
