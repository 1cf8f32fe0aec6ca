/* Stand-in server's implementation of the Bukkit API's Ageable: a mob that is an adult (at spawn) or a baby. */
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Ageable;
import org.bukkit.entity.EntityType;

public class StandInAgeable extends StandInLivingEntity implements Ageable {
    private volatile boolean adult = true;

    StandInAgeable(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public boolean isAdult() {
        return adult;
    }

    @Override
    public void setBaby() {
        adult = false;
    }
}
