/* Stand-in for YukinoaAPI's IInventoryItem: item removal from an inventory. */
package pers.tany.yukinoaapi.interfacepart.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public interface IInventoryItem {
    /** Takes item.getAmount() items similar to item out of the inventory, slot by slot, as far as it holds them. */
    static void deductItem(Inventory inventory, ItemStack item) {
        int left = item.getAmount();
        for (int i = 0; i < inventory.getSize() && left > 0; i++) {
            ItemStack slot = inventory.getItem(i);
            if (slot == null || !slot.isSimilar(item)) continue;
            int take = Math.min(left, slot.getAmount());
            left -= take;
            if (take >= slot.getAmount()) {
                inventory.setItem(i, null);
            } else {
                ItemStack rest = slot.clone();
                rest.setAmount(slot.getAmount() - take);
                inventory.setItem(i, rest);
            }
        }
    }
}
