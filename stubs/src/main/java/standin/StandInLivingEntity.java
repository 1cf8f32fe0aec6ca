/* Stand-in server's implementation of the Bukkit API's LivingEntity: a mob (or, as base class, a player). */
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    StandInLivingEntity(EntityType type, Location location) {
        super(type, location);
    }
}
