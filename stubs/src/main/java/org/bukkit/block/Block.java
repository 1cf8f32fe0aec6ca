/* Stand-in for the Bukkit API's Block: one position of a world, with its type, legacy data and state. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface Block {
    Material getType();

    void setType(Material type);

    /** Legacy data value (0 for most blocks). */
    byte getData();

    BlockState getState();

    World getWorld();

    Location getLocation();

    int getX();

    int getY();

    int getZ();
}
