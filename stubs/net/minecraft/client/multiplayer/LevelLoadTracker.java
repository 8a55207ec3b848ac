/* Stand-in for Minecraft's LevelLoadTracker: whether world loading reports progress. */
package net.minecraft.client.multiplayer;

public class LevelLoadTracker {
    public boolean hasProgress() { return false; }
}
