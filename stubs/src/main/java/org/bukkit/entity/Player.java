/* Stand-in for the Bukkit API's Player: an online player, also a command sender. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();

    boolean isSneaking();

    void setSneaking(boolean sneak);

    /** Resends the inventory to the client; nothing to do here. */
    void updateInventory();
}
