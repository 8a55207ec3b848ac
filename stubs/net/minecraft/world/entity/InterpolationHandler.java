/* Stand-in for Minecraft's InterpolationHandler: client-side easing between server positions. */
package net.minecraft.world.entity;

public interface InterpolationHandler {
}
