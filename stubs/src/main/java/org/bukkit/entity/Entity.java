/* Stand-in for the Bukkit API's Entity: any entity in a world (mob, dropped item, player). */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    World getWorld();

    Location getLocation();

    /** Moves the entity; a player changing worlds fires PlayerChangedWorldEvent. */
    boolean teleport(Location location);

    String getCustomName();

    void setCustomName(String name);

    /** False once removed or dead. */
    boolean isValid();

    boolean isDead();

    void remove();
}
