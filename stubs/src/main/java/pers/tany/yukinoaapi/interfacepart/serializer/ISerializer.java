/*
 * Stand-in for YukinoaAPI's ISerializer: an item stack as one line of text and back. The text is
 * "<MATERIAL>;<amount>;<durability>;<tag as SNBT>", e.g. DIAMOND_SWORD;1;0;{Damage:3}, so type,
 * amount, durability and the whole tag come back exactly.
 */
package pers.tany.yukinoaapi.interfacepart.serializer;

import de.tr7zw.nbtapi.NBTContainer;
import de.tr7zw.nbtapi.NBTItem;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public interface ISerializer {
    /** Null for a null stack. The flag changes nothing here. */
    @SuppressWarnings("deprecation")
    static String serializerItemStack(ItemStack item, boolean flag) {
        if (item == null) return null;
        return item.getType().name() + ";" + item.getAmount() + ";" + item.getDurability() + ";" + new NBTItem(item);
    }

    /** The stack written by serializerItemStack; null for null or any other text. */
    @SuppressWarnings("unchecked")
    static ItemStack deserializeItemStack(String text) {
        try {
            String[] f = text.split(";", 4);
            ItemStack item = new ItemStack(Material.valueOf(f[0]), Integer.parseInt(f[1]), Short.parseShort(f[2]));
            item.standinSetTag((Map<String, Object>) new NBTContainer(f[3]).getCompound());
            return item;
        } catch (Exception e) {
            return null;
        }
    }
}
