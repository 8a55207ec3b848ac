/* Stand-in for Minecraft's Button: a box with a message, an active flag, a tooltip and a press action. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class Button {
    public static final CreateNarration DEFAULT_NARRATION = message -> message;

    private int x, y;
    private final int width, height;
    private Component message;
    private final OnPress onPress;
    private Tooltip tooltip;
    private boolean focused, hovered;
    public boolean active = true;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isHovered() { return hovered; }

    /** The point lies inside the button. */
    public boolean contains(int px, int py) { return px >= x && px < x + width && py >= y && py < y + height; }

    /** A click: runs the action when active. */
    public void onPress() {
        if (active) onPress.onPress(this);
    }

    /** Draws the button, hovered when the mouse is over it. */
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        hovered = contains(mouseX, mouseY);
        extractContents(g, mouseX, mouseY, delta);
    }

    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }

    public interface OnPress { void onPress(Button button); }

    public interface CreateNarration { Component createNarrationMessage(Component message); }
}
