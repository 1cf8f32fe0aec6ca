/*
 * Stand-in for the Bukkit API's ItemMeta: a detached copy of an item's display name and lore; the
 * changes reach the item through ItemStack.setItemMeta.
 */
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    /** The display name, or null when the item has none. */
    String getDisplayName();

    /** Null or "" removes the display name. */
    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore lines, or null when the item has none. */
    List<String> getLore();

    /** Null or an empty list removes the lore. */
    void setLore(List<String> lore);
}
