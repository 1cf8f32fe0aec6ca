/*
 * Stand-in server's implementation of the Bukkit API's Entity: type, location, custom name and a
 * removed flag; the base of the stand-in's mobs, dropped items and players.
 */
package standin;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

public class StandInEntity implements Entity {
    private final EntityType type;
    private volatile Location location;
    private volatile String customName;
    private volatile boolean removed;

    StandInEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    /** Moves the entity, into another world's entity list when the world changes. */
    @Override
    public boolean teleport(Location target) {
        StandInWorld from = (StandInWorld) location.getWorld();
        StandInWorld to = (StandInWorld) target.getWorld();
        location = target.clone();
        if (from != to && !removed) {
            from.entities.remove(this);
            to.entities.add(this);
        }
        return true;
    }

    @Override
    public String getCustomName() {
        return customName;
    }

    @Override
    public void setCustomName(String name) {
        customName = name;
    }

    @Override
    public boolean isValid() {
        return !removed;
    }

    @Override
    public boolean isDead() {
        return removed;
    }

    @Override
    public void remove() {
        removed = true;
        ((StandInWorld) location.getWorld()).entities.remove(this);
    }
}
