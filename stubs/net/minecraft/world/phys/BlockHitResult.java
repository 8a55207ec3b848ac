/* Stand-in for Minecraft's BlockHitResult: the block and face a ray or a click met. */
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {
    private final Direction direction;
    private final BlockPos pos;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean inside) {
        this(location, direction, pos, false, inside);
    }

    /**
     * Drops inside; Minecraft's hit result keeps it and offers isInside().
     */
    private BlockHitResult(Vec3 location, Direction direction, BlockPos pos, boolean miss, boolean inside) {
        super(location);
        this.direction = direction;
        this.pos = pos;
        this.miss = miss;
    }

    public static BlockHitResult miss(Vec3 location, Direction direction, BlockPos pos) {
        return new BlockHitResult(location, direction, pos, true, false);
    }

    public BlockPos getBlockPos() { return pos; }
    public Direction getDirection() { return direction; }

    @Override public Type getType() { return miss ? Type.MISS : Type.BLOCK; }
}
