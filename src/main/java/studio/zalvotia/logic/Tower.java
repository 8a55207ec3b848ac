/*
 * Moves a player between the tower's lobby and its observation deck when a lift station is
 * pressed, then plays a sound and shows a title to mark the arrival.
 */
package studio.zalvotia.logic;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.world.City;

/** The tower lift between the lobby and the observation deck. */
public final class Tower {
    private Tower() {}

    public static void lift(ServerPlayer player, City.Station station) {
        // Only the LIFT_UP station goes up; any other station passed here sends the player down to
        // the lobby.
        boolean up = station == City.LIFT_UP;
        if (player.isPassenger()) {
            Fx.bar(player, "Step off your bike first (SHIFT), then press the lift button.", Fx.AMBER);
            return;
        }
        Vec3 dest = up ? City.DECK_ARRIVAL : City.LOBBY_ARRIVAL;
        // Same level with absolute coordinates and yaw 0; the pitch is 30 going up, so the player
        // arrives looking downward.
        player.teleportTo(player.level(), dest.x, dest.y, dest.z, Set.of(), 0f, up ? 30f : 0f, false);
        Fx.sound(player, player.blockPosition(), SoundEvents.BEACON_POWER_SELECT, 0.8f, up ? 1.4f : 0.9f);
        if (up) {
            Fx.title(player, "OBSERVATION DECK",
                    "76 blocks above the street. Find all four districts.", Fx.CYAN);
        } else {
            Fx.title(player, "TOWER LOBBY", "Back at street level.", Fx.CYAN);
        }
    }
}
