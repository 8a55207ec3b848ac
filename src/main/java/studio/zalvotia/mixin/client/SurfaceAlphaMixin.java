/*
 * After every presentTexture on the target OpenGL command encoder, this clears only the alpha
 * channel of the default framebuffer to 1. It does so only on Windows on ARM64 when the GL
 * renderer names D3D12 and the version string names Mesa. The platform check runs once, on the
 * first present, and its result is kept in static flags shared by all encoder instances.
 */
package studio.zalvotia.mixin.client;

import static org.lwjgl.opengl.GL11C.GL_COLOR_BUFFER_BIT;
import static org.lwjgl.opengl.GL11C.GL_COLOR_CLEAR_VALUE;
import static org.lwjgl.opengl.GL11C.GL_RENDERER;
import static org.lwjgl.opengl.GL11C.GL_VERSION;
import static org.lwjgl.opengl.GL11C.glClear;
import static org.lwjgl.opengl.GL11C.glClearColor;
import static org.lwjgl.opengl.GL11C.glColorMask;
import static org.lwjgl.opengl.GL11C.glGetFloatv;
import static org.lwjgl.opengl.GL11C.glGetInteger;
import static org.lwjgl.opengl.GL11C.glGetString;
import static org.lwjgl.opengl.GL30C.GL_DRAW_FRAMEBUFFER_BINDING;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.FloatBuffer;
import java.util.Locale;

import org.lwjgl.system.MemoryStack;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.mojang.renderpearl.backend.opengl.GlCommandEncoder", remap = false)
public abstract class SurfaceAlphaMixin {
    /**
     * Set before detection runs, so the GL strings are queried and logged at most once per
     * process.
     */
    @Unique private static boolean zalvotia$checked;
    @Unique private static boolean zalvotia$active;

    @Inject(method = "presentTexture(JLcom/mojang/renderpearl/api/textures/GpuTextureView;II)V", at = @At("RETURN"))
    private void zalvotia$opaqueSurface(long handle, GpuTextureView view, int width, int height, CallbackInfo info) {
        if (!zalvotia$checked) {
            zalvotia$checked = true;
            String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
            String renderer = glGetString(GL_RENDERER);
            String version = glGetString(GL_VERSION);
            // All four tests must pass, and a null renderer or version string leaves the fix off.
            zalvotia$active = operatingSystem.startsWith("windows")
                && (architecture.equals("aarch64") || architecture.equals("arm64"))
                && renderer != null && renderer.contains("D3D12")
                && version != null && version.contains("Mesa");
            System.out.println("ZALVOTIA_SURFACE_ALPHA enabled=" + zalvotia$active + ", renderer=" + renderer);
        }
        // A nonzero binding means an offscreen target is bound, so only the window's framebuffer
        // is touched.
        if (!zalvotia$active || glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING) != 0) {
            return;
        }
        // Force the default framebuffer's alpha channel to opaque, keeping the previous clear color.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Four floats hold the RGBA clear value, and they are freed when the stack frame
            // closes.
            FloatBuffer previousClearColor = stack.mallocFloat(4);
            glGetFloatv(GL_COLOR_CLEAR_VALUE, previousClearColor);
            // Only alpha is writable here, so the clear below leaves the frame's colour channels
            // intact.
            glColorMask(false, false, false, true);
            try {
                glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                glClear(GL_COLOR_BUFFER_BIT);
            } finally {
                glClearColor(
                    previousClearColor.get(0),
                    previousClearColor.get(1),
                    previousClearColor.get(2),
                    previousClearColor.get(3)
                );
                glColorMask(true, true, true, true);
            }
        }
    }
}
