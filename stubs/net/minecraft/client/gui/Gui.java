/* Stand-in for the client's screen holder: the open screen, sized and initialised when set. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    /** The client window's size in GUI pixels. */
    public static final int WIDTH = 640, HEIGHT = 360;
    private Screen screen;

    public Screen screen() { return screen; }

    public void setScreen(Screen next) {
        screen = next;
        if (next != null) next.init(WIDTH, HEIGHT);
    }
}
