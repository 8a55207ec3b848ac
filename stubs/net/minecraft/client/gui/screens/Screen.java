/* Stand-in for Minecraft's Screen: a size, a font, its widgets, focus, Esc to close. */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Font font;
    private final List<Button> widgets = new ArrayList<>();
    private Button focused;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Sizes the screen and builds its widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        focused = null;
        init();
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<Button> widgets() { return widgets; }

    public void setFocused(Button widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public boolean isPauseScreen() { return true; }

    public void onClose() { Minecraft.getInstance().gui.setScreen(null); }

    /** Esc closes the screen; other keys are not handled here. */
    public boolean keyPressed(KeyEvent event) {
        // Only Esc is handled here, while the game's screen also moves focus with Tab and can
        // refuse to close on Esc.
        if (event.input() == KeyEvent.ESCAPE) {
            onClose();
            return true;
        }
        return false;
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
    }

    /** The background, then every widget. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // Unlike the game's screen, which draws its background first, this stub only draws the
        // widgets and never calls extractBackground.
        for (Button w : widgets) w.extractRenderState(g, mouseX, mouseY, delta);
    }
}
