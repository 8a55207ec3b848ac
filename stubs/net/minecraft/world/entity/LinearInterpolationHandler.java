/* Stand-in for Minecraft's LinearInterpolationHandler: eases an entity over a number of steps. */
package net.minecraft.world.entity;

public record LinearInterpolationHandler(Entity entity, int steps) implements InterpolationHandler {
    public static LinearInterpolationHandler create(Entity entity, int steps) {
        return new LinearInterpolationHandler(entity, steps);
    }
}
