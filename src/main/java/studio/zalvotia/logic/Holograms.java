/*
 * Keeps a registry of text displays by id and reconciles it with the overworld every tenth server
 * tick. SPECS holds each display's placement, WANTED its desired text, and SHOWN the text last
 * pushed. define and set only update these maps. sync finds each display by its id tag near its
 * position, spawns it if missing, styles it once per session, and pushes text only when it differs
 * from SHOWN. INITIAL keeps the first defined text so WANTED can be reset on server stop, and
 * retire queues despawning of ids that are no longer used.
 */
package studio.zalvotia.logic;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.TextDisplayAccess;

/**
 * Set dressing: text displays defined in code like every other piece of world state. Each display
 * is tagged {@code cyber_holo} and {@code cyber_holo:<id>}. No UUIDs are stored: displays are found
 * again by tag, and their text is synced from the server tick.
 */
public final class Holograms {

    private Holograms() {}

    /** A display's placement and look, captured at definition time. */
    public record Spec(String id, Vec3 pos, int lineWidth, int background,
                       float scale, float yaw) {}

    /**
     * Keyed by id. Redefining an id replaces its placement but not its text.
     */
    private static final Map<String, Spec> SPECS = new HashMap<>();

    private static final Map<String, Component> WANTED = new HashMap<>();
    /**
     * Text last pushed to each display. Removing an entry forces a re-push on the next loaded
     * sync.
     */
    private static final Map<String, Component> SHOWN = new HashMap<>();
    /**
     * Counts server ticks and is never reset.
     */
    private static int tick;

    /** A text display anchored at an exact position with explicit width/background. */
    public static void define(String id, Vec3 pos, int lineWidth, int background, float scale, Component text) {
        defineFixed(id, pos, lineWidth, background, scale, Float.NaN, text);
    }

    /**
     * A Float.NaN {@code yaw} keeps the text billboarded vertically; any other yaw fixes its
     * rotation at that yaw.
     */
    public static void defineFixed(String id, Vec3 pos, int lineWidth, int background, float scale, float yaw, Component text) {
        SPECS.put(id, new Spec(id, pos, lineWidth, background, scale, yaw));
        // putIfAbsent keeps any text already given through set(), and INITIAL keeps the first
        // definition's text.
        WANTED.putIfAbsent(id, text);
        INITIAL.putIfAbsent(id, text);
    }

    /** Set what a display should say. Cheap; sync() applies it lazily. */
    public static void set(String id, Component text) {
        // Applied at the next sync (within 10 ticks), and only while the display's chunk is
        // loaded.
        WANTED.put(id, text);
    }

    /** Defined placements. */
    public static Map<String, Spec> specs() {
        // Returns the live map, so callers' changes affect later syncs.
        return SPECS;
    }

    /**
     * Retire a hologram id: displays tagged with it near {@code pos} are despawned, retried over up
     * to 30 syncs in which the chunk is loaded.
     */
    public static void retire(String id, Vec3 pos) {
        // RETIRED is never cleared. An id that has reached 30 attempts is retried only after
        // RETIRED_DONE is cleared on server stop.
        RETIRED.put(id, pos);
    }

    private static final Map<String, Vec3> RETIRED = new HashMap<>();
    /**
     * Counts loaded syncs per retired id, up to 30.
     */
    private static final Map<String, Integer> RETIRED_DONE = new HashMap<>();
    /** Ids whose display has already been placed and styled this session. */
    private static final Set<String> STYLED = new HashSet<>();

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // At the normal 20 ticks per second, this syncs twice a second.
            if (++tick % 10 != 0) return;
            sync(server);
        });

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SHOWN.clear();
            WANTED.clear();
            // Restores the defined texts so a new server in the same process starts from them.
            // SPECS and RETIRED are kept.
            WANTED.putAll(INITIAL);
            RETIRED_DONE.clear();
            STYLED.clear();
        });
    }

    private static final Map<String, Component> INITIAL = new HashMap<>();

    private static void sync(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Retired holograms: despawn over up to 30 loaded syncs, then leave.
        for (var entry : RETIRED.entrySet()) {
            // For example, a retired id is searched on 30 syncs in which its chunk is loaded
            // (about 15 seconds at 20 ticks per second), then ignored. Syncs before the chunk's
            // saved entities have loaded do not count.
            if (RETIRED_DONE.getOrDefault(entry.getKey(), 0) >= 30) continue;
            if (!level.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(entry.getValue())))) continue;
            String tag = "cyber_holo:" + entry.getKey();
            // Searches only within 2 blocks of the recorded position.
            for (Entity e : level.getEntities((Entity) null,
                    new AABB(entry.getValue(), entry.getValue()).inflate(2.0),
                    other -> other.entityTags().contains(tag))) e.discard();
            RETIRED_DONE.merge(entry.getKey(), 1, Integer::sum);
        }
        for (Spec spec : SPECS.values()) {
            // Only displays whose chunk has its saved entities loaded are synced, so a saved
            // display is found before a new one would be spawned.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(spec.pos())))) {
                // Dropping the SHOWN entry forces the text to be pushed again once the chunk is
                // loaded.
                SHOWN.remove(spec.id());
                continue;
            }
            Component want = WANTED.get(spec.id());
            Display.TextDisplay display = find(level, spec);
            if (display == null) {
                display = spawn(level, spec);
                SHOWN.remove(spec.id()); // force a fresh text push
                // spawn has already styled a new display, so marking it STYLED skips the restyle
                // below.
                STYLED.add(spec.id());
            }
            // If create failed, spawning is retried on the next sync.
            if (display == null) continue;
            // A display found already in the world is placed and styled once per session; later
            // syncs leave its rotation alone.
            if (STYLED.add(spec.id())) {
                display.snapTo(spec.pos().x, spec.pos().y, spec.pos().z, Float.isNaN(spec.yaw()) ? 0f : spec.yaw(), 0f);
                style(display, spec);
            }
            // Texts are compared with equals. A null want leaves the current text as it is.
            if (want != null && !want.equals(SHOWN.get(spec.id()))) {
                ((TextDisplayAccess) display).zalvotia$setText(want);
                SHOWN.put(spec.id(), want);
            }
        }
    }

    private static Display.TextDisplay find(ServerLevel level, Spec spec) {
        String tag = "cyber_holo:" + spec.id();
        // Adopt the first tagged display and discard any duplicates.
        List<Entity> found = new ArrayList<>(level.getEntities((Entity) null,
                new AABB(spec.pos(), spec.pos()).inflate(1.5),
                e -> e instanceof Display.TextDisplay && e.entityTags().contains(tag)));
        if (found.isEmpty()) return null;
        // Every match after the first is discarded; which one is kept depends on the order
        // getEntities returns.
        for (int i = 1; i < found.size(); i++) found.get(i).discard();
        return (Display.TextDisplay) found.get(0);
    }

    static Display.TextDisplay spawn(ServerLevel level, Spec spec) {
        Display.TextDisplay display = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.COMMAND);
        if (display == null) return null;
        // Facing follows the definition: its fixed yaw if given, else 0.
        display.snapTo(spec.pos().x, spec.pos().y, spec.pos().z, Float.isNaN(spec.yaw()) ? 0f : spec.yaw(), 0f);
        display.addTag("cyber_holo:" + spec.id());
        display.addTag("cyber_holo");
        style(display, spec);
        // Tags and style are set before the entity enters the world.
        level.addFreshEntity(display);
        return display;
    }

    /** Apply the shared text-display look (billboard mode, fullbright, spec width/size). */
    public static void style(Display.TextDisplay display, Spec spec) {
        // Vertical billboard unless the spec fixes a yaw.
        DisplayAccess a = (DisplayAccess) display;
        // A NaN yaw gives a vertical billboard; any other yaw gives a fixed orientation.
        a.zalvotia$setBillboard(Float.isNaN(spec.yaw())
                ? Display.BillboardConstraints.VERTICAL
                : Display.BillboardConstraints.FIXED);
        a.zalvotia$setBrightness(Brightness.FULL_BRIGHT);
        a.zalvotia$setViewRange(1.2f);
        TextDisplayAccess td = (TextDisplayAccess) display;
        td.zalvotia$setLineWidth(spec.lineWidth());
        td.zalvotia$setBackgroundColor(spec.background());
        // bit 0 = shadow.
        td.zalvotia$setFlags((byte) 0x01);
        // Only a scale other than 1 writes a transformation. At 1, the display's existing
        // transformation is left as it is.
        if (spec.scale() != 1.0f) {
            a.zalvotia$setTransformation(new Transformation(
                    null, null, new Vector3f(spec.scale(), spec.scale(), spec.scale()), null));
        }
    }
}
