/*
 * Stand-in server's implementation of the Bukkit API's World: blocks kept in a map by position
 * (a missing entry is AIR), chunks made on demand, and a list of the world's entities (players
 * included). Heights run from 0 to 256.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInWorld implements World {
    /** Entity types spawned as Ageable mobs; other spawnable types are plain living entities. */
    private static final Set<String> AGEABLE = Set.of("ZOMBIE", "COW", "PIG", "SHEEP", "CHICKEN", "VILLAGER",
            "HORSE", "WOLF");

    /** What a non-air position holds: type, legacy data and tile entity compound (or null). */
    static final class BlockData {
        Material type;
        byte data;
        LinkedHashMap<String, Object> tile;

        BlockData(Material type) {
            this.type = type;
        }
    }

    private record Pos(int x, int y, int z) {
    }

    private record ChunkPos(int x, int z) {
    }

    private final String name;
    private final Map<Pos, BlockData> blocks = new ConcurrentHashMap<>();
    private final Map<ChunkPos, StandInChunk> chunks = new ConcurrentHashMap<>();
    final List<Entity> entities = new CopyOnWriteArrayList<>();

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The data at a position, or null for AIR. */
    BlockData data(int x, int y, int z) {
        return blocks.get(new Pos(x, y, z));
    }

    /** Puts fresh data of that type at a position (no legacy data, no tile); AIR removes it. */
    BlockData data(int x, int y, int z, Material type) {
        Pos pos = new Pos(x, y, z);
        if (type == null || type.isAir()) {
            blocks.remove(pos);
            return null;
        }
        BlockData data = new BlockData(type);
        blocks.put(pos, data);
        return data;
    }

    @Override
    public StandInBlock getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(new ChunkPos(x, z), p -> new StandInChunk(this, x, z));
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (item == null) throw new IllegalArgumentException("ItemStack cannot be null");
        StandInItem entity = new StandInItem(location(location), item.clone());
        entities.add(entity);
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        return dropItem(location, item);
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        if (type == EntityType.PLAYER || type == EntityType.DROPPED_ITEM) {
            throw new IllegalArgumentException("Cannot spawn an entity of type " + type);
        }
        StandInEntity entity = AGEABLE.contains(type.name())
                ? new StandInAgeable(type, location(location))
                : new StandInLivingEntity(type, location(location));
        entities.add(entity);
        return entity;
    }

    private Location location(Location location) {
        return new Location(this, location.getX(), location.getY(), location.getZ());
    }

    @Override
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    @Override
    public int getMaxHeight() {
        return 256;
    }
}
