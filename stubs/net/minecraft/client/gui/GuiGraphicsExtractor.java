/*
 * Stand-in for Minecraft's GuiGraphicsExtractor: instead of drawing, it records each text with its
 * position (through the pose) and colour when it lies inside the scissor, and counts fills, blits
 * and items.
 */
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One drawn text. */
    public record Text(String text, int x, int y, int colour) {}

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<int[]> scissors = new ArrayDeque<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Identifier> blits = new ArrayList<>();
    public final List<ItemStack> items = new ArrayList<>();
    public int fills;

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public Matrix3x2fStack pose() { return pose; }
    /**
     * Does nothing in this stub; the game's version starts a new layer so later draws go on top of
     * earlier ones.
     */
    public void nextStratum() { }

    public void enableScissor(int x1, int y1, int x2, int y2) { scissors.push(new int[] {x1, y1, x2, y2}); }
    public void disableScissor() { scissors.pop(); }

    public void fill(int x1, int y1, int x2, int y2, int colour) { fills++; }
    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) { fills++; }

    public void outline(int x, int y, int w, int h, int colour) {
        fill(x, y, x + w, y + 1, colour);
        fill(x, y + h - 1, x + w, y + h, colour);
        fill(x, y, x + 1, y + h, colour);
        fill(x + w - 1, y, x + w, y + h, colour);
    }

    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u1, float u2, float v1, float v2) { blits.add(texture); }

    public void item(ItemStack stack, int x, int y) { items.add(stack); }

    public void text(Font font, String text, int x, int y, int colour, boolean shadow) {
        Vector2f at = pose.transformPosition(new Vector2f(x, y));
        int px = Math.round(at.x), py = Math.round(at.y);
        // Only the innermost scissor is tested, whereas the game intersects each pushed scissor
        // with the one below it, so text outside an outer rectangle can still be recorded here.
        int[] clip = scissors.peek();
        if (clip != null && (py < clip[1] || py >= clip[3] || px >= clip[2] || px + font.width(text) <= clip[0])) return;
        texts.add(new Text(text, px, py, colour));
    }
}
