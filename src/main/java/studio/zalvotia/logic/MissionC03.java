/*
 * Runs a one-drone mission in which a two-branch rule picks a route from a weather lever, flies
 * the drone along that route's waypoints each server tick, and grades the landing for dryness and
 * time. press handles the stations: the two branch stations flip a route and clear both test
 * flags, and the launch station reads the lever, fixes the path and flight state, and spawns the
 * drone. tick moves the drone SPEED blocks along the path each tick and calls land at the last
 * waypoint. land grades the flight, refreshes the hologram, and completes the mission once both
 * tests pass. All state is static and shared by every player, so there is one rule and at most one
 * flight at a time.
 */
package studio.zalvotia.logic;

import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.ItemDisplayAccess;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

// ===========================================================================
//  MISSION C03 - CHOOSE A ROUTE.
//  The IF/ELSE rule sends a drone along either a sky route (fast but open to
//  rain) or a covered route (dry but slow). The player proves the rule by
//  passing both the rain test and the sunny test with the same rule.
// ===========================================================================
public final class MissionC03 {

    public enum Route { SKY, COVERED }
    private MissionC03() {}

    /**
     * The rule is global. With these starting values a rainy launch takes the sky route, so the
     * rain test fails until THEN is flipped.
     */
    private static Route thenRoute = Route.SKY;
    private static Route elseRoute = Route.COVERED;
    /**
     * Each flag records a pass under the current rule. Any branch change clears both, so a
     * completion always reflects a single rule.
     */
    private static boolean rainOk;
    private static boolean clearOk;

    /**
     * Non-null exactly while a flight runs. tick does nothing while it is null, and press refuses
     * every station while it is set.
     */
    private static Display.ItemDisplay drone;
    private static List<Vec3> path;
    /**
     * seg is the index of the waypoint the drone last passed, and segPos is its distance in blocks
     * along the segment that follows.
     */
    private static int seg;
    private static int flightTicks;
    private static double segPos;
    /**
     * Captured at launch so that flipping the lever mid-flight does not change how this flight is
     * graded.
     */
    private static boolean flightRain;
    private static Route flightRoute;
    private static ServerPlayer pilot;

    /**
     * Blocks per tick. At 20 ticks a second this is 7 blocks per second, so a 28-block path lands
     * on tick 80 and reads 4.0 s.
     */
    private static final double SPEED = 0.35;

    public static void register() {
        Holograms.define("c03_title", new Vec3(16.5, 76.2, -54.6), 300, 0, 1.0f,
                Fx.text("C03  CHOOSE A ROUTE", Fx.CYAN)
                        .append(Fx.text("\nDeliver the paper parcel DRY and ON TIME.\n"
                                + "Sunny: 5 seconds. Rainy: 8 seconds.", Fx.PALE)));
        Holograms.define("c03_rule", new Vec3(16.5, 74.7, -54.6), 260,
                0x90101720, 0.8f, rule(false));
        Holograms.define("c03_sky", new Vec3(14.5, 75.8, -66.5), 140,
                0x90101720, 1.2f, Fx.text("SKY ROUTE\nopen to rain, about 4 seconds",
                        Fx.CYAN));
        Holograms.define("c03_cov", new Vec3(22.5, 76.2, -66.5), 160,
                0x90101720, 1.2f, Fx.text("COVERED ROUTE\ndry tunnel, about 6.5 seconds",
                        Fx.MAGENTA));

        // A failure during a flight is logged and aborts the flight.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            try {
                tick(s);
            } catch (RuntimeException e) {
                ZalvoTia.LOG.error("C03 tick", e);
                // Drop the drone so the loop does not throw again every tick
                // and the flight slot is freed; the pilot can relaunch.
                if (drone != null) drone.discard();
                drone = null;
                // Frees the running slot that press took with begin, so the mission is not left
                // marked as running.
                Missions.Running.end("C03");
            }
        });
        // Discards the entity while the level still exists. STOPPED then resets the static fields,
        // which would otherwise carry into the next server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            if (drone != null) drone.discard();
            drone = null;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> { reset(); pilot = null; });
        // Drones left over from an interrupted flight are removed on start.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> cleanupStrayDrones(s.overworld()));
    }

    /**
     * Colours each route name cyan for SKY and magenta for COVERED. The status line turns green
     * only when both tests have passed.
     */
    private static MutableComponent rule(boolean live) {
        return Fx.text("IF  RAIN  THEN  ", Fx.PALE)
                .append(Fx.text(thenRoute.name(), thenRoute == Route.SKY ? Fx.CYAN : Fx.MAGENTA))
                .append(Fx.text("\nELSE  ", Fx.PALE))
                .append(Fx.text(elseRoute.name(), elseRoute == Route.SKY ? Fx.CYAN : Fx.MAGENTA))
                .append(Fx.text("\nRain test: " + (rainOk ? "PASSED" : "not yet")
                        + "   Sunny test: " + (clearOk ? "PASSED" : "not yet"),
                        rainOk && clearOk ? Fx.OK : 0x8899AA));
    }

    public static void press(ServerPlayer player, City.Station st, ServerLevel level) {
        // The mission is marked active even when a flight is running and the press is then
        // refused.
        if (!Missions.available(player, Missions.C03)) return;
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        progress.setActive("C03");
        // Because the drone is shared, a second player must also wait. This check also stops
        // branch flips mid-flight, so the rule graded in land is the one that chose the route.
        if (drone != null) {
            Fx.bar(player, "The drone is flying. Wait for it to land.", Fx.AMBER);
            return;
        }
        if (st == City.C03_THEN || st == City.C03_ELSE) {
            if (st == City.C03_THEN) thenRoute = thenRoute == Route.SKY ? Route.COVERED : Route.SKY;
            else elseRoute = elseRoute == Route.SKY ? Route.COVERED : Route.SKY;
            // Changing a branch resets both tests.
            rainOk = clearOk = false;
            Holograms.set("c03_rule", rule(false));
            Fx.click(player, st.pos());
            Fx.bar(player, "Rule changed: IF RAIN THEN " + thenRoute + " ELSE "
                    + elseRoute + ". Both tests reset.", Fx.CYAN);
            return;
        }
        // Any other station is ignored.
        if (st != City.C03_LAUNCH) return;

        boolean rain = CityState.leverOn(level, City.C03_WEATHER.pos());
        flightRain = rain;
        // For example, rain with THEN set to COVERED flies City.COVERED_ROUTE.
        flightRoute = rain ? thenRoute : elseRoute;
        path = flightRoute == Route.SKY ? City.SKY_ROUTE : City.COVERED_ROUTE;
        seg = 0;
        segPos = 0;
        flightTicks = 0;
        pilot = player;

        // Removes any tagged drone left in the area, so only the new one exists afterwards.
        cleanupStrayDrones(level);
        drone = spawnDrone(level, path.get(0));
        // The flight fields are already set, but with drone null tick ignores them. No attempt is
        // counted and the running slot is not taken.
        if (drone == null) {
            Fx.bar(player, "The drone could not start. Press LAUNCH again.", Fx.WARN);
            return;
        }
        // An attempt is counted only after the drone spawns.
        progress.addAttempt("C03");
        Missions.Running.begin("C03");
        Fx.click(player, st.pos());
        Fx.bar(player, "Sensor reads " + (rain ? "RAIN" : "CLEAR") + "  ->  "
                + (rain ? "THEN" : "ELSE") + " branch  ->  " + flightRoute
                + " route", Fx.AMBER);
    }

    private static Display.ItemDisplay spawnDrone(ServerLevel level, Vec3 p) {
        Display.ItemDisplay d = EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
        if (d == null) return null;
        d.snapTo(p.x, p.y, p.z, 0, 0);
        // cleanupStrayDrones finds leftover drones by the cyber_drone tag.
        d.addTag("cyber_drone");
        d.addTag("cyber_transient");

        ItemStack stack = new ItemStack(Items.PAPER);
        stack.set(DataComponents.ITEM_MODEL, ZalvoTia.id("drone"));
        var ida = (ItemDisplayAccess) d;
        ida.zalvotia$setItemStack(stack);
        ida.zalvotia$setItemTransform(ItemDisplayContext.FIXED);
        // The client smooths each per-tick position update over 2 ticks.
        ((DisplayAccess) d).zalvotia$setPosRotInterpolation(2);
        ((DisplayAccess) d).zalvotia$setBrightness(Brightness.FULL_BRIGHT);
        level.addFreshEntity(d);
        return d;
    }

    private static void tick(MinecraftServer server) {
        if (drone == null) return;
        flightTicks++;
        double remaining = SPEED;
        // Spends the whole step across segment ends, so a short segment does not waste the rest of
        // the tick. With segments of 0.2 and 5 blocks and segPos 0.1, 0.1 finishes the first
        // segment and the remaining 0.25 lands at segPos 0.25 on the next.
        while (remaining > 0 && seg < path.size() - 1) {
            double segLen = path.get(seg).distanceTo(path.get(seg + 1));
            double use = Math.min(remaining, segLen - segPos);
            segPos += use;
            remaining -= use;
            // The tolerance absorbs floating error from the repeated additions. A zero-length
            // segment gives use 0 and is skipped here, so the loop cannot stall.
            if (segPos >= segLen - 1e-6) { seg++; segPos = 0; }
        }
        Vec3 pos;
        if (seg >= path.size() - 1) pos = path.get(path.size() - 1);
        else {
            Vec3 a = path.get(seg), b = path.get(seg + 1);
            // Moves segPos blocks from a toward b along the unit direction between them.
            pos = a.add(b.subtract(a).normalize().scale(segPos));
        }
        // Adds 9 degrees of yaw each tick, a full spin every 40 ticks.
        drone.snapTo(pos.x, pos.y, pos.z, drone.getYRot() + 9.0f, 0);
        // Landing happens on the same tick the drone reaches the final waypoint.
        if (seg >= path.size() - 1) land(server.overworld());
    }

    private static void land(ServerLevel level) {
        double seconds = flightTicks / 20.0;
        ServerPlayer player = pilot;
        Display.ItemDisplay d = drone;
        // Cleared before grading, so later ticks stop even if the rest of this method throws.
        drone = null;
        Missions.Running.end("C03");
        if (d != null) d.discard();
        // If the pilot has left, the result is dropped and neither test flag changes.
        if (player == null || player.hasDisconnected()) return;
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        String line = flightRain ? "RAIN -> THEN -> " + flightRoute
                : "CLEAR -> ELSE -> " + flightRoute;
        // Locale.ROOT keeps a dot as the decimal mark whatever the server locale.
        String secs = String.format(Locale.ROOT, "%.1f s", seconds);

        // The wet check comes first, so rain on the sky route fails however fast it was.
        if (flightRain && flightRoute == Route.SKY) {
            progress.setTrace("C03", line + ": parcel arrived WET after "
                    + secs + ".");
            Fx.tag(player, "C03", "Delivered in " + secs + " but the parcel"
                    + " is WET: the sky route is open to rain. Which route"
                    + " should the THEN branch use?", Fx.WARN);
            Fx.bad(player, City.C03_LAUNCH.pos());
        } else if (seconds > (flightRain ? 8.0 : 5.0)) {
            progress.setTrace("C03", line + ": parcel dry but LATE ("
                    + secs + " > " + (flightRain ? "8" : "5") + ".0 s).");
            Fx.tag(player, "C03", "Dry, but LATE: " + secs + " is longer"
                    + " than the " + (flightRain ? "8" : "5") + "-second"
                    + " window. When it is clear, which route is faster?",
                    Fx.WARN);
            Fx.bad(player, City.C03_LAUNCH.pos());
        } else {
            // A pass sets only the flag for the weather flown. The other test needs another launch
            // with the lever flipped.
            if (flightRain) rainOk = true;
            else clearOk = true;
            progress.setTrace("C03", line + ": dry and on time (" + secs + ").");
            Fx.good(player, City.C03_LAUNCH.pos());
            Fx.tag(player, "C03", (flightRain ? "Rain" : "Clear")
                    + " test PASSED: dry and on time (" + secs + ")."
                    + (rainOk && clearOk ? ""
                       : " Now flip the WEATHER TEST lever and LAUNCH again"
                         + " with the same rule."), Fx.OK);
        }
        Holograms.set("c03_rule", rule(false));
        CyberNetwork.push(player);

        // The completed check makes this run once per player. grant additionally gates the reward
        // and module unlock.
        if (rainOk && clearOk && !progress.completed("C03")) {
            progress.complete("C03");
            progress.setTrace("C03", "IF RAIN THEN " + thenRoute
                    + " ELSE " + elseRoute + ": both branches tested.");
            if (progress.grant("c03_complete")) {
                Reward.mission(player, Missions.C03,
                        "One rule, two branches: IF / ELSE.",
                        "Logic Door module (M > BUILD)",
                        City.C03_LAUNCH.pos());
                Fx.tag(player, "UNLOCKED", "Plot module: Logic Door. NEXT:"
                        + " Lantern Loop (C04) in the Neon Cinema on"
                        + " Circuit Avenue: west along Signal Street, then"
                        + " north.", Fx.CYAN);
                progress.unlockModule("door_frame");
            }
            CyberNetwork.push(player);
        }
    }

    // Removes drones left behind by an interrupted flight, anywhere around
    // the ground between the drone's start and destination.
    private static void cleanupStrayDrones(ServerLevel level) {
        // Skip when the area is not loaded.
        if (!level.isLoaded(BlockPos.containing(City.DRONE_START))) return;
        // The box spans the drone's start and destination, widened by 16 blocks on every side.
        // Every entity tagged cyber_drone inside it is discarded.
        for (Entity e : level.getEntities((Entity) null,
                new AABB(City.DRONE_START, City.DRONE_DEST).inflate(16.0),
                en -> en.entityTags().contains("cyber_drone"))) e.discard();
    }

    // ---- read-only accessors ----
    public static String rule() { return "IF RAIN THEN " + thenRoute + " ELSE " + elseRoute; }
    public static boolean rainOk() { return rainOk; }
    public static boolean clearOk() { return clearOk; }

    /** Forgets the rule and both tests and clears the running flight. */
    public static void reset() {
        thenRoute = Route.SKY;
        elseRoute = Route.COVERED;
        rainOk = clearOk = false;
        // Only the references are dropped here. On shutdown the entity was already discarded in
        // SERVER_STOPPING.
        drone = null;
        pilot = null;
        Missions.Running.clear();
    }
}
