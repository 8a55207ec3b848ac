/*
 * Hooks the resource loading overlay twice: when its textures are registered, the artwork is
 * registered with the same texture manager, and on each render the artwork is drawn over the
 * overlay with the overlay's current progress.
 */
package studio.zalvotia.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.renderer.texture.TextureManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import studio.zalvotia.client.loading.AmpereLoadingArtwork;

/**
 * Registers the AMPERE CITY artwork and draws it on Minecraft's loading overlay
 * until the overlay starts fading out.
 */
@Mixin(LoadingOverlay.class)
public abstract class AmpereLoadingOverlayMixin {
    @Shadow
    private float currentProgress;

    @Shadow
    private long fadeOutStart;

    /**
     * Runs at the end of the static texture registration, so the artwork is registered alongside
     * vanilla's textures.
     */
    @Inject(method = "registerTextures", at = @At("TAIL"))
    private static void ampere$registerArtwork(TextureManager textureManager, CallbackInfo callback) {
        AmpereLoadingArtwork.register(textureManager);
    }

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ampere$loadingPicture(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callback) {
        // fadeOutStart stays negative until the fade begins; once it holds a time, the artwork is
        // no longer drawn and the fade shows what lies underneath.
        if (fadeOutStart >= 0) {
            return;
        }

        AmpereLoadingArtwork.draw(graphics, currentProgress, "Loading resources", false);
    }
}
