/*
 * Draws the artwork over vanilla progress screens, labelled with whatever stage or header text the
 * screen holds, and stops drawing once the screen's stop flag is set.
 */
package studio.zalvotia.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ProgressScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import studio.zalvotia.client.loading.AmpereLoadingArtwork;

/** Draws the loading artwork on vanilla's progress screens until they stop. */
@Mixin(ProgressScreen.class)
public abstract class AmpereProgressArtworkMixin {
    @Shadow
    private Component header;

    @Shadow
    private Component stage;

    @Shadow
    private int progress;

    @Shadow
    private boolean stop;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void ampere$progressPicture(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo callback) {
        if (stop) {
            return;
        }

        // Prefers the stage text, then the header, and uses the fixed default only when both are
        // null.
        String message = stage != null
                ? stage.getString()
                : header != null
                        ? header.getString()
                        : "Preparing your world";
        // progress is an integer percentage, so 45 becomes 0.45, while 0 or below is sent as -1.0.
        AmpereLoadingArtwork.draw(
                graphics,
                progress > 0 ? progress / 100.0F : -1.0F,
                message,
                true);
    }
}
