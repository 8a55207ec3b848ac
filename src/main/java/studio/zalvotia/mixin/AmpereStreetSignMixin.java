/*
 * Swaps one string literal inside Guide.streetText for different direction text and leaves the
 * rest of the sign as built.
 */
package studio.zalvotia.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

import studio.zalvotia.logic.Guide;

/**
 * Replaces the direction text of the street sign built by Guide.streetText().
 */
@Mixin(value = Guide.class, remap = false)
public abstract class AmpereStreetSignMixin {
    /**
     * remap is off because Guide belongs to this mod, and require = 1 makes applying the mixin
     * fail if the exact literal is not found.
     */
    @ModifyConstant(
            method = "streetText()Lnet/minecraft/network/chat/Component;",
            constant = @Constant(stringValue = "Restart them in THE LAB (C01):\n50 blocks ahead, right side, magenta beam"),
            require = 1,
            expect = 1,
            remap = false)
    private static String bmStudio$streetSignDirection(String original) {
        return "Restart them in THE LAB (C01):\nUp the street, right side, magenta beam";
    }
}
