/* Stand-in for the Bukkit API's BlockFace: the clicked face in PlayerInteractEvent. */
package org.bukkit.block;

public enum BlockFace {
    UP
}
