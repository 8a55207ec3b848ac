/* Stand-in for Minecraft's Font: a fixed width of six pixels a character. */
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public int width(String text) { return text.length() * CHAR_WIDTH; }

    /** The longest start of text that fits in width pixels. */
    public String plainSubstrByWidth(String text, int width) {
        return text.substring(0, Math.max(0, Math.min(text.length(), width / CHAR_WIDTH)));
    }
}
