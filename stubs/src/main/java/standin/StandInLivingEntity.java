/* Stand-in server's implementation of the Bukkit API's LivingEntity: a mob (or, as base class, a player). */
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    StandInLivingEntity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    StandInLivingEntity(EntityType type, Location location, UUID uuid) {
        super(type, location, uuid);
    }
}
