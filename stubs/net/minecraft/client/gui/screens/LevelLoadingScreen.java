/* Stand-in for Minecraft's LevelLoadingScreen: only what the mod calls. */
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen {
}
