/*
 * Stand-in for Minecraft's client: one instance holding the screen holder, the local player (which
 * follows the joined server player), the client level, a fixed-width font, the narrator and the
 * texture manager.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.network.chat.Component;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    private final GameNarrator narrator = new GameNarrator();
    private final TextureManager textures = new TextureManager();

    public static Minecraft getInstance() { return INSTANCE; }

    public boolean isPaused() { return gui.screen() != null && gui.screen().isPauseScreen(); }
    public GameNarrator getNarrator() { return narrator; }
    public TextureManager getTextureManager() { return textures; }

    /** The narrator: there is no speech here, so what it would say is dropped. */
    public static final class GameNarrator {
        public void saySystemQueued(Component message) { }
    }
}
