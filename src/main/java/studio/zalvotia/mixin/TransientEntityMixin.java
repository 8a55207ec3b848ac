/*
 * Keeps entities tagged cyber_transient out of saves by answering shouldBeSaved with false before
 * vanilla's own checks run.
 */
package studio.zalvotia.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Entities tagged "cyber_transient" are never written to disk.
 */
@Mixin(value = Entity.class, remap = false)
public abstract class TransientEntityMixin {
    @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
    private void zalvotia$neverSaveTransient(CallbackInfoReturnable<Boolean> callback) {
        // For untagged entities the callback is left alone, so vanilla's answer stands.
        if (((Entity) (Object) this).entityTags().contains("cyber_transient")) {
            callback.setReturnValue(false);
        }
    }
}
