/* Stand-in for Minecraft's LoadingOverlay: only what the mod calls. */
package net.minecraft.client.gui.screens;

public class LoadingOverlay {
}
