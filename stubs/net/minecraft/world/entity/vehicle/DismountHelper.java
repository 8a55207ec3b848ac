/* Stand-in for Minecraft's DismountHelper: where a rider may be set down. */
package net.minecraft.world.entity.vehicle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class DismountHelper {
    private DismountHelper() {}

    /** A floor height from getBlockFloorHeight that can be stood on. */
    public static boolean isBlockFloorValid(double height) {
        return !Double.isInfinite(height) && height < 1.0;
    }

    /** The two blocks the rider would stand in have no collision. */
    public static boolean canDismountTo(Level level, Vec3 at, LivingEntity rider, Pose pose) {
        BlockPos feet = BlockPos.containing(at.x, at.y + 0.01, at.z);
        return level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()
                && level.getBlockState(feet.above()).getCollisionShape(level, feet.above()).isEmpty();
    }
}
