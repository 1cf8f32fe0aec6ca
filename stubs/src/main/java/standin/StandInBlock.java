/*
 * Stand-in server's implementation of the Bukkit API's Block and BlockState: a handle on one
 * position of a StandInWorld, whose type, legacy data and tile compound live in the world. The
 * tile setter is the stand-in's own, for tests (the real server sets it by placing blocks).
 */
package standin;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

import standin.nbt.Tags;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Material getType() {
        StandInWorld.BlockData data = world.data(x, y, z);
        return data == null ? Material.AIR : data.type;
    }

    /** Sets the type, clearing legacy data and tile data. */
    @Override
    public void setType(Material type) {
        world.data(x, y, z, type);
    }

    @Override
    public byte getData() {
        StandInWorld.BlockData data = world.data(x, y, z);
        return data == null ? 0 : data.data;
    }

    /** Stand-in setter: the tile entity compound of a non-air block (copied), or null for none. */
    @SuppressWarnings("unchecked")
    public void setTile(Map<String, Object> tile) {
        StandInWorld.BlockData data = world.data(x, y, z);
        if (data == null) throw new IllegalStateException("An AIR block has no tile entity");
        data.tile = tile == null ? null : (java.util.LinkedHashMap<String, Object>) Tags.deepCopy(tile);
    }

    @Override
    public BlockState getState() {
        return () -> {
            StandInWorld.BlockData data = world.data(x, y, z);
            return data == null ? null : data.tile;
        };
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }
}
