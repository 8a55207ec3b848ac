/* Stand-in for Minecraft's ProgressScreen: only what the mod calls. */
package net.minecraft.client.gui.screens;

public class ProgressScreen {
}
