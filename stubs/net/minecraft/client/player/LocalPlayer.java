/* Stand-in for Minecraft's LocalPlayer: the client's view of the joined player, read through to the server's player. */
package net.minecraft.client.player;

import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer {
    private final ServerPlayer player;

    public LocalPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** This is the client's view of that server player. */
    public boolean is(ServerPlayer other) { return player == other; }

    public double getX() { return player.getX(); }
    public double getY() { return player.getY(); }
    public double getZ() { return player.getZ(); }
    public float getYRot() { return player.getYRot(); }
    public boolean isPassenger() { return player.isPassenger(); }
}
