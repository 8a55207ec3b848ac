/*
 * Loads a loading-screen image from the classpath into the texture manager and draws it cropped to
 * the screen and slowly panned sideways, under a pixel-font wordmark and above a progress bar.
 * register must run first: it clears ready and registers an ArtworkTexture only when the resource
 * exists. loadContents then records the image's aspect ratio and sets ready, which draw checks
 * before anything else, so without a successful load every draw returns at once. panStart and
 * lastDraw persist between draw calls to keep the pan continuous.
 */
package studio.zalvotia.client.loading;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.MipmapStrategy;
import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.metadata.texture.TextureMetadataSection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

/**
 * Loading-screen city artwork with a pixel wordmark and a progress bar.
 */
public final class AmpereLoadingArtwork {
    private static final String RESOURCE = "/assets/cyber/textures/gui/loading-city-v1.png";
    public static final Identifier IMAGE = Identifier.fromNamespaceAndPath("cyber", "textures/gui/loading-city-v1.png");
    /**
     * Volatile so values written in loadContents are seen by draw on whatever thread each runs;
     * the aspect stays 16:9 until an image loads.
     */
    private static volatile boolean ready;
    private static volatile float artworkAspect = 16f / 9f;
    /**
     * Nanosecond stamps: panStart is the zero of the pan cycle and lastDraw detects gaps between
     * frames.
     */
    private static long panStart, lastDraw;
    private AmpereLoadingArtwork() { }

    public static void register(TextureManager textures) {
        ready = false;
        // With no resource nothing is registered and ready stays false, so draw never runs.
        if (AmpereLoadingArtwork.class.getResource(RESOURCE) == null) return;
        textures.registerAndLoad(IMAGE, new ArtworkTexture());
    }

    private static final class ArtworkTexture extends ReloadableTexture {
        ArtworkTexture() { super(IMAGE); }
        @Override public TextureContents loadContents(ResourceManager manager) throws IOException {
            // Cleared at the start of every load so a failed reload leaves drawing off.
            ready = false;
            try (InputStream stream = AmpereLoadingArtwork.class.getResourceAsStream(RESOURCE)) {
                if (stream == null) throw new IOException("Missing AMPERE loading artwork");
                NativeImage image = NativeImage.read(stream);
                // The max guards against dividing by a zero height.
                artworkAspect = (float) image.getWidth() / Math.max(1, image.getHeight());
                TextureContents contents = new TextureContents(image, new TextureMetadataSection(true, true, MipmapStrategy.MEAN, 0));
                // Set only after the image is read and wrapped, so an exception from read leaves
                // it false.
                ready = true;
                return contents;
            }
        }
    }

    /** Draws the slowly panning artwork, the wordmark, a bottom gradient and the progress bar with optional caption. */
    public static void draw(GuiGraphicsExtractor g, float progress, String caption, boolean gameplayText) {
        if (!ready) return;
        int w = g.guiWidth(), h = g.guiHeight();
        // Screens below 240×144 skip the whole overlay, progress bar included.
        if (w < 240 || h < 144) return;
        long now = System.nanoTime();
        // On the first draw, or after more than a second without one, the pan restarts from the
        // same end instead of jumping.
        if (lastDraw == 0 || now - lastDraw > 1_000_000_000L) panStart = now;
        lastDraw = now;
        float screenAspect = (float) w / h;
        // uv and vv are the visible fractions of texture width and height: the axis that is too
        // long is cropped to the screen's aspect, then both shrink by 6% to zoom in. A 2.333
        // screen on 1.778 art gives uv = 1/1.06 ≈ 0.943 and vv = 0.762/1.06 ≈ 0.719.
        float uv = Math.min(1f, screenAspect / artworkAspect) / 1.06f;
        float vv = Math.min(1f, artworkAspect / screenAspect) / 1.06f;
        // The cosine eases u from 1−uv at panStart to 0 after 16 s and back after 32 s; v stays
        // centred, about 0.14 in the example above.
        float u = (1f - uv) * (float) ((1.0 + Math.cos(((now - panStart) / 16_000_000_000.0) * Math.PI)) / 2.0);
        float v = (1f - vv) / 2f;
        g.nextStratum();
        g.blit(IMAGE, 0, 0, w, h, u, u + uv, v, v + vv);
        drawWordmark(g, w, h);
        // The bottom gradient is taller when a caption will be drawn.
        g.fillGradient(0, h - (gameplayText ? 40 : 24), w, h, 0x09101b, 0xb009101b);
        // The bar is at most 420 wide, keeps 18 pixels of margin each side, and sits 14 pixels
        // above the bottom, 3 tall.
        int barW = Math.min(420, w - 36), x = (w - barW) / 2, y = h - 14;
        g.fill(x, y, x + barW, y + 3, 0xff3c4451);
        // Non-finite or negative progress means unknown, which shows a sliding segment instead of
        // a fill.
        if (!Float.isFinite(progress) || progress < 0) {
            int span = Math.max(6, barW / 5);
            // The segment moves one pixel per 18 ms and wraps; for a 420 bar it is 84 wide and
            // travels 336 pixels, restarting about every 6 s.
            int off = (int) ((now / 18_000_000L) % Math.max(1, barW - span));
            g.fill(x + off, y, x + off + span, y + 3, 0xffff2bd6);
        }
        else g.fill(x, y, x + Math.round(barW * Mth.clamp(progress, 0f, 1f)), y + 3, 0xffff2bd6);
        if (!gameplayText) return;
        Font font = Minecraft.getInstance().font;
        if (font == null) return;
        String label = caption == null ? "Preparing your world" : caption;
        // The percentage appears only for known progress, so 0.456 shows 46%.
        if (Float.isFinite(progress) && progress >= 0) label += "  " + Math.round(Mth.clamp(progress, 0f, 1f) * 100) + "%";
        // The label is cut to the bar's width and drawn 15 pixels above it.
        g.text(font, font.plainSubstrByWidth(label, barW), x, y - 15, 0xffd0d9e6, false);
    }

    private static void drawWordmark(GuiGraphicsExtractor g, int w, int h) {
        String title = "AMPERE CITY";
        String sub = "FAN-MADE \u00b7 MINECRAFT: JAVA EDITION";
        String cue = "NOT AN OFFICIAL MINECRAFT PRODUCT";
        // Largest whole pixel size that fits the title in w−32, kept between 1 and 4, so very
        // narrow screens still draw at 1 even if it overflows.
        int pixel = Math.max(1, Math.min(4, (w - 32) / AmpereLoadingPixelText.width(title, 1)));
        // The subtitle and notice double in size only on tall screens, and only when that still
        // fits.
        int subScale = h >= 300 && AmpereLoadingPixelText.width(sub, 2) <= w - 32 ? 2 : 1;
        int titleX = (w - AmpereLoadingPixelText.width(title, pixel)) / 2;
        int titleY = Math.max(10, Math.min(22, h / 18));
        // Glyphs are seven rows tall, so 7 × scale is a line's height before each gap.
        int subY = titleY + 7 * pixel + 11;
        int cueY = subY + 7 * subScale + 7;

        // Top gradient behind the wordmark, then a drop shadow, the title and the highlighted "CITY".
        g.fillGradient(0, 0, w, Math.min(h / 2, cueY + 7 * subScale + 18), 0xc509101b, 0x0009101b);
        // The shadow goes first, one pixel down and right, so the title drawn over it leaves only
        // an edge showing.
        AmpereLoadingPixelText.draw(g, title, titleX + pixel, titleY + pixel, pixel, 0xb0060b14);
        AmpereLoadingPixelText.draw(g, title, titleX, titleY, pixel, 0xffeef2fb);
        // width omits the gap after its last character, so adding one pixel lands exactly where
        // draw placed "C", recolouring that word.
        AmpereLoadingPixelText.draw(g, "CITY", titleX + AmpereLoadingPixelText.width("AMPERE ", pixel) + pixel, titleY, pixel, 0xffff2bd6);
        AmpereLoadingPixelText.draw(g, sub, (w - AmpereLoadingPixelText.width(sub, subScale)) / 2, subY, subScale, 0xffeef2fb);
        AmpereLoadingPixelText.draw(g, cue, (w - AmpereLoadingPixelText.width(cue, subScale)) / 2, cueY, subScale, 0xffc6d0df);
    }
}
