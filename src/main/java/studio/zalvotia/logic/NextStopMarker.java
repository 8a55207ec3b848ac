/*
 * Keeps at most one floating text display above the current objective of the first overworld
 * player, rebuilding or removing it every tenth server tick. register hooks the tick and
 * server-stop events. On each update the code finds the player and asks Guide for the objective's
 * position and place name. It then either hides the marker or creates, moves and retexts it. The
 * static marker and shownText fields carry over between ticks, so hide and the stop hook always
 * reset both together.
 */
package studio.zalvotia.logic;

import com.mojang.math.Transformation;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.TextDisplayAccess;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;

/**
 * Shows a floating NEXT STOP label high above the player's current objective while the player is
 * between NEAR and RANGE blocks away from it.
 */
public final class NextStopMarker {

    private NextStopMarker() {
    }

    /** A marker appears when the stop lies between these two distances from the player. */
    public static final int NEAR = 24;
    /**
     * Distances are measured horizontally only. A stop 30 blocks away sideways shows the marker
     * however high it is, while one 20 blocks away does not.
     */
    public static final int RANGE = 180;

    /** One text display is enough: there is only ever one next stop. */
    private static Display.TextDisplay marker;

    /** The text currently on the marker; it is only rewritten when it changes. */
    private static String shownText = "";

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Update every tenth tick.
            if (server.getTickCount() % 10 == 0) {
                // A runtime failure during an update is logged and the marker removed, so one bad
                // update neither stops the tick hook nor leaves a stale label. The next tenth tick
                // tries again.
                try {
                    update(server);
                } catch (RuntimeException e) {
                    ZalvoTia.LOG.error("AMPERE CITY next-stop marker", e);
                    hide();
                }
            }
        });
        // The entity is gone with the world: forget it when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Only the references are dropped here; the entity itself is not discarded.
            marker = null;
            shownText = "";
        });
    }

    private static void update(MinecraftServer server) {
        // Only the first player in the overworld gets a marker.
        ServerLevel level = server.overworld();
        ServerPlayer player = null;
        for (ServerPlayer candidate : server.getPlayerList().getPlayers()) {
            if (candidate.level() == level) {
                player = candidate;
                break;
            }
        }
        // With nobody in the overworld, or with progress not yet loaded, there is no objective to
        // point at, so any existing marker is removed.
        if (player == null || !ProgressStore.loaded()) {
            hide();
            return;
        }
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        Guide.Objective objective = Guide.objective(progress, player);
        BlockPos pos = objective.target();

        // Adding 0.5 aims at the centre of the target block; the player's Y plays no part in the
        // distance.
        double dx = pos.getX() + 0.5 - player.getX();
        double dz = pos.getZ() + 0.5 - player.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double targetX = pos.getX() + 0.5;
        // The label floats 14 blocks above the target block.
        double targetY = pos.getY() + 14.0;
        double targetZ = pos.getZ() + 0.5;
        // Shown only with the HUD on, between NEAR and RANGE, and where the marker's spot is loaded.
        if (!progress.pref("hud", true) || dist < NEAR || dist > RANGE
                || !level.isLoaded(BlockPos.containing(targetX, targetY, targetZ))) {
            hide();
            return;
        }

        if (marker == null || marker.isRemoved()) {
            marker = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.COMMAND);
            // If the display cannot be created, the field stays null and the next update tries
            // again.
            if (marker == null) {
                return;
            }
            marker.snapTo(targetX, targetY, targetZ, 0, 0);
            marker.addTag("cyber_transient");
            marker.addTag("cyber_next_marker");
            ((DisplayAccess) marker).zalvotia$setBillboard(Display.BillboardConstraints.CENTER);
            ((DisplayAccess) marker).zalvotia$setBrightness(Brightness.FULL_BRIGHT);
            ((DisplayAccess) marker).zalvotia$setViewRange(4.0f);
            ((DisplayAccess) marker).zalvotia$setTransformation(
                    new Transformation(null, null, new Vector3f(5.0f, 5.0f, 5.0f), null));
            // A dark panel backs the text.
            ((TextDisplayAccess) marker).zalvotia$setLineWidth(200);
            ((TextDisplayAccess) marker).zalvotia$setBackgroundColor(0xB0101720);
            ((TextDisplayAccess) marker).zalvotia$setFlags((byte) 3);
            level.addFreshEntity(marker);
            // A fresh entity has no text yet. Clearing shownText forces the text write below, even
            // when the place name has not changed.
            shownText = "";
        } else if (marker.distanceToSqr(targetX, targetY, targetZ) > 0.01) {
            // Move the existing marker to follow the stop.
            marker.teleportTo(targetX, targetY, targetZ);
        }

        String place = objective.place();
        // The text component is rebuilt only when the place name differs, so an unchanged
        // objective costs no text update.
        if (!place.equals(shownText)) {
            ((TextDisplayAccess) marker).zalvotia$setText(
                    Fx.text("NEXT STOP\n", Fx.AMBER).append(Fx.text(place, Fx.PALE)));
            shownText = place;
        }
    }

    private static void hide() {
        // Can be called when nothing is shown: it discards only a live entity, then clears both
        // fields.
        if (marker != null && !marker.isRemoved()) {
            marker.discard();
        }
        marker = null;
        shownText = "";
    }

    /** Where the marker stands, or null when none is shown. */
    public static Vec3 position() {
        // Null before the first marker is created, after hide, and after the world has removed the
        // entity.
        return marker == null || marker.isRemoved() ? null : marker.position();
    }
}
