/*
 * Keeps a fixed set of decorative item displays present in the overworld. register declares the
 * built-in specs and hooks a tick counter. Every 40th tick, sync visits each spec whose position
 * is loaded and uses count to find and trim the tagged displays near it. spawn is called only when
 * none are found. A display is matched to its spec only through the per-id tag, so the id given to
 * define is what ties a spec to its entity across restarts.
 */
package studio.zalvotia.logic;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.ItemDisplayAccess;

/**
 * Static scenery props: item displays showing custom models (hover bikes in a workshop, robots in a showroom).
 * Each prop is tagged {@code cyber_prop:<id>}; every 40 ticks a sync spawns any missing prop in a loaded chunk
 * and discards duplicates.
 */
public final class Props {

    private Props() {
    }

    /**
     * @param scale uniform scale
     */
    public record Spec(String id, Vec3 pos, String model, float yaw, float scale) {
    }

    /**
     * LinkedHashMap keeps definition order, so sync visits props in the order they were defined.
     * Defining an id again replaces its spec.
     */
    private static final Map<String, Spec> SPECS = new LinkedHashMap<>();
    /**
     * Counts server ticks since register.
     */
    private static int tick;

    /** Declares one prop. */
    public static void define(String id, Vec3 pos, String model, float yaw, float scale) {
        SPECS.put(id, new Spec(id, pos, model, yaw, scale));
    }

    public static Map<String, Spec> specs() {
        // Returns the live map itself, so changes made through it affect what sync maintains.
        return SPECS;
    }

    public static void register() {
        // The built-in props, kept in place by sync below.
        define("garage_bike_lift", new Vec3(20.5, 64.75, -27.0), "hover_bike", 0.0f, 1.15f);
        define("workshop_bike_a", new Vec3(27.5, 64.75, -20.5), "hover_bike", 90.0f, 1.15f);
        define("workshop_bike_b", new Vec3(27.5, 64.75, -27.5), "hover_bike_practice", 90.0f, 1.15f);
        define("showroom_robot_a", new Vec3(-89.5, 65.7, -84.5), "robot", 0.0f, 1.4f);
        define("showroom_robot_b", new Vec3(-85.5, 65.7, -84.5), "robot", 0.0f, 1.4f);
        define("showroom_robot_c", new Vec3(-87.5, 65.7, -65.5), "robot", 180.0f, 1.4f);
        // Pre-incrementing tick makes the first sync run on the 40th tick after registering, then
        // on the 80th, and so on.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Check the props every 40 ticks.
            if (++tick % 40 != 0) {
                return;
            }
            sync(server);
        });
    }

    private static void sync(MinecraftServer server) {
        ServerLevel level = server.overworld();
        for (Spec spec : SPECS.values()) {
            // Props in chunks whose saved entities have not loaded are left alone and rechecked on
            // a later pass once they have.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(BlockPos.containing(spec.pos())))) {
                continue;
            }
            // Passing true also trims duplicates. The count is taken before trimming, so it is
            // zero only when no tagged display exists, and only then is a prop spawned.
            if (count(level, spec, true) == 0) {
                spawn(level, spec);
            }
        }
    }

    /**
     * Counts the item displays near the prop carrying its tag; with discardExtra, all but the first are discarded.
     * The returned count is taken before discarding.
     */
    public static int count(ServerLevel level, Spec spec, boolean discardExtra) {
        // This per-id tag identifies a prop's entities; spawn adds the same string.
        String tag = "cyber_prop:" + spec.id();
        // The search box is the prop's point grown by 1.5 in every direction, a 3-block cube. A
        // display moved further away is not found, and a new one would be spawned.
        List<Entity> matched = new ArrayList<>(level.getEntities(
                (Entity) null, new AABB(spec.pos(), spec.pos()).inflate(1.5),
                e -> e instanceof Display.ItemDisplay && e.entityTags().contains(tag)));
        if (discardExtra) {
            // Starts at index 1, keeping the first entity the level returned.
            for (int i = 1; i < matched.size(); i++) {
                matched.get(i).discard();
            }
        }
        return matched.size();
    }

    private static void spawn(ServerLevel level, Spec spec) {
        Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
        // If creation fails, the prop is tried again on the next sync.
        if (display == null) {
            return;
        }
        display.snapTo(spec.pos().x, spec.pos().y, spec.pos().z, 0.0f, 0.0f);
        display.addTag("cyber_prop:" + spec.id());
        display.addTag("cyber_prop");
        // A paper stack carries the custom look: its item model component is set to the spec's
        // model id.
        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL, ZalvoTia.id(spec.model()));
        ((ItemDisplayAccess) display).zalvotia$setItemStack(stack);
        ((ItemDisplayAccess) display).zalvotia$setItemTransform(ItemDisplayContext.NONE);
        ((DisplayAccess) display).zalvotia$setBrightness(new Brightness(12, 15));
        ((DisplayAccess) display).zalvotia$setViewRange(1.0f);
        // Scale is applied equally on all three axes. The facing rotation is 180 - yaw degrees, so
        // yaw 0 turns the model 180, yaw 90 turns it 90, and yaw 180 leaves it unrotated.
        float s = spec.scale();
        // Turn the model by 180 - yaw around the vertical axis.
        Quaternionf facing = new Quaternionf().rotateY((float) Math.toRadians(180.0f - spec.yaw()));
        ((DisplayAccess) display).zalvotia$setTransformation(
                new Transformation(null, facing, new Vector3f(s, s, s), null));
        // The display is added to the level only after every property is set.
        level.addFreshEntity(display);
    }
}
