/*
 * Exposes Display's non-public setters through Mixin invokers, so code can cast a display entity
 * to this interface and change how it is shown directly.
 */
package studio.zalvotia.mixin;

import com.mojang.math.Transformation;

import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Invokers for the display entity setters. */
@Mixin(value = Display.class, remap = false)
public interface DisplayAccess {
    /**
     * The zalvotia$ prefix keeps these generated methods apart from names on the target class.
     */
    @Invoker("setBillboardConstraints") void zalvotia$setBillboard(Display.BillboardConstraints billboard);
    @Invoker("setBrightnessOverride") void zalvotia$setBrightness(Brightness brightness);
    @Invoker("setTransformation") void zalvotia$setTransformation(Transformation transformation);
    @Invoker("setViewRange") void zalvotia$setViewRange(float viewRange);
    /**
     * Both interpolation setters take a duration in ticks.
     */
    @Invoker("setPosRotInterpolationDuration") void zalvotia$setPosRotInterpolation(int ticks);
    @Invoker("setTransformationInterpolationDuration") void zalvotia$setTransformInterpolation(int ticks);
    @Invoker("setShadowRadius") void zalvotia$setShadowRadius(float radius);
}
