/* Stand-in for Minecraft's ChunkPos: a 16 x 16 column of blocks, packed into one long. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {
    private ChunkPos() {}

    /** The chunk holding pos: x in the low 32 bits, z in the high 32. */
    public static long asLong(BlockPos pos) {
        return ((long) pos.getX() >> 4) & 0xFFFFFFFFL | (((long) pos.getZ() >> 4) & 0xFFFFFFFFL) << 32;
    }
}
