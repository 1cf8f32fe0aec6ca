/* Stand-in for the Bukkit API's BlockState: a block's state, here also the handle to its tile entity data. */
package org.bukkit.block;

import java.util.Map;

public interface BlockState {
    /**
     * Not Bukkit API: the live tile entity compound of the block (e.g. a spawner's
     * {id:"minecraft:mob_spawner", SpawnData:{...}}), or null when the block has none. Read and
     * written by the NBT-API stand-in's NBTTileEntity.
     */
    Map<String, Object> standinTileTag();
}
