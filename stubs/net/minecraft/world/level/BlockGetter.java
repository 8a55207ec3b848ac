/* Stand-in for Minecraft's BlockGetter: reads block states by position. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /** Height of the standing surface in the block at pos: its collision top, or that of the block below less one. */
    default double getBlockFloorHeight(BlockPos pos) {
        var here = getBlockState(pos).getCollisionShape(this, pos);
        if (!here.isEmpty()) return here.maxY();
        var below = getBlockState(pos.below()).getCollisionShape(this, pos.below());
        return below.isEmpty() ? Double.NEGATIVE_INFINITY : below.maxY() - 1;
    }
}
