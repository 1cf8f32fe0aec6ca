/* Stand-in for the Bukkit API's Chunk: a 16 x 16 column of a world's blocks. */
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    /** x and z are 0..15 inside the chunk, y is the world height. */
    Block getBlock(int x, int y, int z);
}
