/*
 * Stand-in for the Bukkit API's Recipe: a crafting recipe, seen only through its result.
 */
package org.bukkit.inventory;

public interface Recipe {

    ItemStack getResult();
}
