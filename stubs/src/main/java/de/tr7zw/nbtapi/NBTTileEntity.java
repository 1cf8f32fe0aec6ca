/* Stand-in for NBT-API's NBTTileEntity: the live tile compound of a block state; throws when the block has none. */
package de.tr7zw.nbtapi;

import java.util.Map;

import org.bukkit.block.BlockState;

public class NBTTileEntity extends NBTCompound {
    public NBTTileEntity(BlockState state) {
        super(tile(state));
    }

    private static Map<String, Object> tile(BlockState state) {
        Map<String, Object> tag = state.standinTileTag();
        if (tag == null) throw new IllegalArgumentException("block has no tile entity");
        return tag;
    }
}
