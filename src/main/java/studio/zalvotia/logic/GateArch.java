/*
 * Builds a three-piece arch of scaled item displays over one practice gate in the overworld and
 * tracks the spawned displays in a static list so they can be discarded later. show rebuilds when
 * the gate changes or when any part has been removed: it hides the current arch, sweeps tagged
 * leftovers near every loaded gate, then spawns two posts and a lintel through post. Server start
 * and stop reset all static state, and the arch is discarded during stopping. register must run
 * before the server starts, or show never does anything.
 */
package studio.zalvotia.logic;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.ItemDisplayAccess;
import studio.zalvotia.world.City;

/**
 * The visible practice gate: an amber arch (two posts and a lintel) over one of the
 * {@link City#PRACTICE_GATES}. Visual only: it is built from item display entities and no block is
 * read, written, or moved.
 */
public final class GateArch {

    private GateArch() {}

    /**
     * Displays spawned by post for the current arch. hide discards and empties this list, and
     * sweep skips any entity found in it.
     */
    private static final List<Display.ItemDisplay> PARTS = new ArrayList<>();
    /**
     * Index of the gate whose arch is built, or -1 when no arch is up.
     */
    private static int shown = -1;
    /**
     * Non-null only between SERVER_STARTED and SERVER_STOPPED; show returns at once while it is
     * null.
     */
    private static MinecraftServer server;
    /** Leftover arch entities discarded by {@link #sweep}. */
    private static int strays;

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(s -> {
            server = s;
            shown = -1;
            PARTS.clear();
            strays = 0;
        });
        // Discard the arch on the server thread while the world is still running.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> hide());
        // Only references are dropped here, because hide has already discarded the entities during
        // stopping.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            server = null;
            PARTS.clear();
            shown = -1;
        });
    }

    /** Show the arch of {@code gate}; an index outside the gate list hides it. */
    public static void show(int gate) {
        if (server == null) return;
        // For example, show(-1) takes down any standing arch and leaves shown at -1.
        if (gate < 0 || gate >= City.PRACTICE_GATES.size()) {
            hide();
            return;
        }
        // Rebuild when any part was removed, even if this gate is already shown.
        boolean alive = !PARTS.isEmpty() && PARTS.stream().noneMatch(Entity::isRemoved);
        // The same gate with every part alive is a no-op, so repeated calls do not respawn
        // entities.
        if (gate == shown && alive) return;
        hide();
        ServerLevel level = server.overworld();
        City.Box b = City.PRACTICE_GATES.get(gate).box();
        // hide has already run, so if the gate's centre chunk is unloaded the arch stays down with
        // shown at -1, and a later call retries.
        if (!level.isLoaded(BlockPos.containing(b.center()))) return;
        // Clear any tagged leftovers before building a new arch.
        sweep(level);
        // The arch spans the gate's longer horizontal axis; square boxes span along X.
        boolean acrossX = b.depth() <= b.width();
        // The base height (64) and arch height (7) are fixed; the gate box's vertical extent is
        // not used.
        double floor = 64.0;
        double h = 7.0;
        if (acrossX) {
            double z = b.center().z;
            // Posts sit one block outside each edge. For example, x0=10 and x1=14 give posts at x
            // 9.5 and 15.5.
            double west = b.x0() - 0.5;
            double east = b.x1() + 1.5;
            // Post centre is floor + h/2 = 67.5, and its Y scale is h*2 = 14.
            post(level, new Vec3(west, floor + h / 2, z), 0.7f, (float) (h * 2), 0.7f);
            post(level, new Vec3(east, floor + h / 2, z), 0.7f, (float) (h * 2), 0.7f);
            // The lintel is centred at y 71. In the example it spans 15.5 - 9.5 = 6, so its X
            // scale is (6 + 0.35) * 2 = 12.7.
            post(level, new Vec3((west + east) / 2, floor + h, z), (float) ((east - west + 0.35) * 2), 0.7f, 0.7f);
        } else {
            double x = b.center().x;
            double north = b.z0() - 0.5;
            double south = b.z1() + 1.5;
            post(level, new Vec3(x, floor + h / 2, north), 0.7f, (float) (h * 2), 0.7f);
            post(level, new Vec3(x, floor + h / 2, south), 0.7f, (float) (h * 2), 0.7f);
            // The same layout turned onto the Z axis, so the lintel is scaled along Z instead of
            // X.
            post(level, new Vec3(x, floor + h, (north + south) / 2), 0.7f, 0.7f, (float) ((south - north + 0.35) * 2));
        }
        // Set even if every create returned null. In that case PARTS stays empty, and the next
        // show call rebuilds.
        shown = gate;
    }

    /**
     * Discards only tracked parts. Tagged entities that are not in PARTS are left for sweep.
     */
    public static void hide() {
        for (Display.ItemDisplay d : PARTS) {
            if (!d.isRemoved()) d.discard();
        }
        PARTS.clear();
        shown = -1;
    }

    /** Leftover sweep: any entity bearing the tag within reach of a gate that is not a live part is discarded. */
    private static void sweep(ServerLevel level) {
        // Checks every gate, not just the target, within 12 blocks of each centre. Gates whose
        // centre chunk is unloaded are skipped.
        for (City.Gate gate : City.PRACTICE_GATES) {
            if (!level.isLoaded(BlockPos.containing(gate.box().center()))) continue;
            for (Entity ghost : level.getEntities((Entity) null,
                    new AABB(gate.box().center(), gate.box().center()).inflate(12),
                    e -> e.entityTags().contains("cyber_gate_arch"))) {
                // Skip entities already removed and the arch's own live parts.
                if (ghost.isRemoved() || PARTS.contains(ghost)) continue;
                ghost.discard();
                // Counts every discarded leftover; the count is reset only on server start.
                strays++;
            }
        }
    }

    /**
     * Spawns one display at centre with scale (sx, sy, sz), tags it so sweep can find it, and
     * records it in PARTS.
     */
    private static void post(ServerLevel level, Vec3 centre, float sx, float sy, float sz) {
        Display.ItemDisplay d = EntityTypes.ITEM_DISPLAY.create(
                level, EntitySpawnReason.COMMAND);
        // A null from create skips this part untracked, so parts() then reports fewer than three.
        if (d == null) return;
        d.snapTo(centre.x, centre.y, centre.z, 0, 0);
        d.addTag("cyber_gate_arch");
        d.addTag("cyber_transient");
        // A neon amber block item, scaled into a post or lintel.
        ((ItemDisplayAccess) d).zalvotia$setItemStack(
                new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.NEON_AMBER)));
        ((ItemDisplayAccess) d).zalvotia$setItemTransform(ItemDisplayContext.FIXED);
        // Steady full brightness.
        ((DisplayAccess) d).zalvotia$setBrightness(Brightness.FULL_BRIGHT);
        ((DisplayAccess) d).zalvotia$setViewRange(2f);
        ((DisplayAccess) d).zalvotia$setTransformation(new Transformation(
                null, null, new Vector3f(sx, sy, sz), null));
        // The display is added to the world before it is tracked in PARTS.
        level.addFreshEntity(d);
        PARTS.add(d);
    }

    public static int shown() {
        return shown;
    }

    /** Live arch-segment count: 0 means no arch is up. */
    public static int parts() {
        // Counts only entries not yet removed, so the number drops below 3 when a part dies before
        // show rebuilds.
        int n = 0;
        for (Display.ItemDisplay d : PARTS) if (!d.isRemoved()) n++;
        return n;
    }

    public static int strays() {
        return strays;
    }
}
