/*
 * Draws the city artwork on top of the level loading screen each frame by running after vanilla's
 * render-state extraction, using the screen's own progress fields.
 */
package studio.zalvotia.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.multiplayer.LevelLoadTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import studio.zalvotia.client.loading.AmpereLoadingArtwork;

/** Draws the loading artwork over the level loading screen. */
@Mixin(LevelLoadingScreen.class)
public abstract class AmpereLevelLoadingMixin {
    /**
     * Shadowed so the injection can read the screen's private tracker and smoothed progress.
     */
    @Shadow
    private LevelLoadTracker loadTracker;

    @Shadow
    private float smoothedProgress;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ampere$worldPicture(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callback) {
        // When the tracker has no progress yet, -1.0 is passed instead of the smoothed value.
        AmpereLoadingArtwork.draw(
                graphics,
                loadTracker.hasProgress() ? smoothedProgress : -1.0F,
                "Preparing your world",
                true);
    }
}
