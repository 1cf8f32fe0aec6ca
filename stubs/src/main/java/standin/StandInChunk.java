/* Stand-in server's implementation of the Bukkit API's Chunk: a 16 x 16 column of a StandInWorld (always loaded). */
package standin;

import org.bukkit.World;

public class StandInChunk implements org.bukkit.Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public StandInBlock getBlock(int bx, int y, int bz) {
        return world.getBlockAt((x << 4) + (bx & 15), y, (z << 4) + (bz & 15));
    }
}
