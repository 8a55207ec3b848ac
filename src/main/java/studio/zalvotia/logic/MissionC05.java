/*
 * Runs a server-side charging mission in which the player builds a rule of the form "open the gate
 * when charge ... N", then watches a robot charge by one reading per second until the rule fires
 * or the bar fills. Button presses arrive through press, which edits the rule state or calls
 * start. The END_SERVER_TICK handler then advances a small state machine kept in static fields:
 * charging while charge is non-negative, rolling the robot out while rollTicks is non-negative,
 * and a pause countdown that ends by repainting the world. Every outcome goes through judge, which
 * records a trace, refreshes the holograms and completes the mission once the SLOW and FAST tests
 * have both passed with the same rule. All of this state is shared by every player on the server,
 * and reset clears it when the server stops.
 */
package studio.zalvotia.logic;

import com.mojang.math.Transformation;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.mixin.DisplayAccess;
import studio.zalvotia.mixin.ItemDisplayAccess;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

public final class MissionC05 {
    /**
     * NEED is the charge the robot really needs; MAX is the top of the bar and the highest target
     * the desk accepts, so readings are always capped at 10.
     */
    public static final int NEED = 7;
    public static final int MAX = 10;

    /** The rule words the player cycles through on the RULE station. */
    public enum Rule {
        EQUALS("EQUALS"),
        MORE("IS MORE THAN"),
        AT_LEAST("IS AT LEAST");

        public final String words;

        Rule(String words) {
            this.words = words;
        }

        /**
         * Worked values for a charge of 8 against a target of 7: EQUALS is false, MORE is true and
         * AT_LEAST is true.
         */
        boolean test(int value, int target) {
            return switch (this) {
                case EQUALS -> value == target;
                case MORE -> value > target;
                case AT_LEAST -> value >= target;
            };
        }
    }

    // The rule the player builds and the tests passed with it.
    private static Rule rule = Rule.EQUALS;
    /**
     * The target starts at NEED, and press keeps it within 1..MAX.
     */
    private static int number = MissionC05.NEED;
    /**
     * These flags are set only by a passing run at that speed. Any edit to the rule clears both of
     * them.
     */
    private static boolean slowOk;
    private static boolean fastOk;

    // The running charge.
    private static int charge = -1;
    /**
     * step is 1 for SLOW and 2 for FAST. timer counts ticks toward the next reading. rollTicks and
     * pause hold -1 while inactive, and readings keeps every charge after the starting 0.
     */
    private static int step;
    private static int timer;
    private static int rollTicks = -1;
    private static int pause = -1;
    private static final List<Integer> readings = new ArrayList<>();

    /**
     * The one robot display entity this mission moves; runner is the player of the active run and
     * is null when idle.
     */
    private static Display.ItemDisplay robot;
    private static ServerPlayer runner;
    // Set on server start; the first tick after progress has loaded repaints
    // the holograms.
    private static boolean idlePending;
    // Stray robots removed since the server started.
    private static int straysAtStart;
    /**
     * Free-running tick counter used only for the 40-tick respawn check.
     */
    private static int ticks;

    private MissionC05() {}

    public static void register() {
        // The holograms are defined with the current text at registration; everything after this
        // updates them through Holograms.set.
        Holograms.defineFixed("c05_board", new Vec3(-102.5, 68.25, -87.9), 330, 0xC0101720, 1.2F, 0F, MissionC05.board());
        Holograms.define("c05_charge", new Vec3(-106.0, 64.6, -84.5), 200, 0x90101720, 0.9F, MissionC05.chargeText());

        ServerTickEvents.END_SERVER_TICK.register((MinecraftServer server) -> {
            try {
                MissionC05.tick(server);
            } catch (RuntimeException e) {
                // Ending the run after an error stops the charging and driving branches, so the
                // same failure is not retried on every tick.
                ZalvoTia.LOG.error("C05 tick", e);
                MissionC05.endRun();
            }
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // The robot entity is removed while the level still exists; dropping the reference
            // makes the next placeRobot spawn a fresh one.
            if (robot != null) {
                robot.discard();
            }
            robot = null;
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> MissionC05.reset());
        // Defer the hologram repaint until progress has loaded.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            MissionC05.idlePending = true;
            MissionC05.straysAtStart = 0;
        });
    }

    static boolean gateOpenDone() {
        // This stays false until the progress store has loaded, so early ticks treat the gate as
        // shut and the robot as docked.
        return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "robotGateOpen", false);
    }

    // ── Text ──────────────────────────────────────────────────────────────

    private static Component board() {
        // The board shows the brief, the current rule and both test results. The last line turns
        // green only when both tests have passed.
        return Fx.text("C05  CHARGE COUNTER: the robot needs " + MissionC05.NEED + " units.\nOpen the gate the moment it has enough.\n", Fx.CYAN)
                .append(Fx.text("OPEN THE GATE WHEN CHARGE " + rule.words + " " + number + "\n", Fx.AMBER))
                .append(Fx.text("SLOW test: " + (slowOk ? "PASSED" : "not yet") + "      FAST test: "
                        + (fastOk ? "PASSED" : "not yet"), slowOk && fastOk ? Fx.OK : Fx.PALE));
    }

    private static Component chargeText() {
        // Once the mission is done and the counter is idle (charge -1), this shows 10 / 10. During
        // a run it shows the live charge. Before completion an idle counter shows 0 instead of -1.
        int shown = MissionC05.gateOpenDone() && MissionC05.charge < 0 ? MissionC05.MAX : Math.max(0, MissionC05.charge);
        return Fx.text("CHARGE " + shown + " / " + MissionC05.MAX + "\n", Fx.AMBER)
                .append(Fx.text("amber mark = " + MissionC05.NEED + ", enough\na model, not real electricity", 0x8899AA));
    }

    // ── Touch ─────────────────────────────────────────────────────────────

    public static void press(ServerPlayer player, City.Station station, ServerLevel level) {
        if (!Missions.available(player, Missions.C05)) {
            return;
        }
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        progress.setActive("C05");
        // setActive runs before this guard, so a press during a run still marks C05 active. The
        // guard stops any rule edit from landing in the middle of a run.
        if (MissionC05.busy()) {
            Fx.bar(player, "The robot is charging. Wait for the result.", Fx.AMBER);
            return;
        }

        if (station == City.C05_START) {
            MissionC05.start(player, level);
            return;
        }
        if (station == City.C05_RULE) {
            // Steps through the enum in declaration order and wraps: EQUALS, then MORE, then
            // AT_LEAST, then EQUALS again.
            rule = Rule.values()[(rule.ordinal() + 1) % Rule.values().length];
        } else if (station == City.C05_LESS) {
            // This keeps the target at 1 or more.
            if (number <= 1) {
                Fx.bar(player, "1 is the lowest number on this desk.", Fx.AMBER);
                return;
            }
            number--;
        } else if (station == City.C05_MORE) {
            // The target can never exceed the bar cap; a target of 11 could only ever be false.
            if (number >= MissionC05.MAX) {
                Fx.bar(player, MissionC05.MAX + " is the highest number: the bar holds " + MissionC05.MAX + " units.", Fx.AMBER);
                return;
            }
            number++;
        } else {
            // Unknown stations return here, before the tests are cleared and before any click or
            // message.
            return;
        }
        // Both charger tests are a pair: never mix a result measured with the
        // old rule into the new one, even after someone has completed the mission.
        boolean hadTests = slowOk || fastOk;
        // Changing the rule clears both tests: each one has to be run
        // again with this same rule.
        slowOk = false;
        fastOk = false;
        Holograms.set("c05_board", MissionC05.board());
        Fx.click(player, station.pos());
        Fx.bar(
                player,
                "Rule: OPEN WHEN CHARGE " + rule.words + " " + number
                        + (hadTests ? ". Both tests reset." : "."),
                Fx.CYAN);
    }

    private static void start(ServerPlayer runner, ServerLevel level) {
        PlayerProgress progress = ProgressStore.player(runner.getUUID());
        // If the cells, the gate or the dock are not loaded, the run does not start and nothing is
        // shown to the player.
        if (!MissionC05.loaded(level)) {
            return;
        }
        if (progress.completed("C05")) {
            Fx.tag(runner, "C05", "The robot already has its route: you finished the Charge Counter. Next: press M for your objective.", Fx.OK);
            return;
        }

        // The lever picks the step. The FAST message prints NEED / 3, which is 2 in integer
        // division and so matches step 2.
        boolean fast = CityState.leverOn(level, City.C05_FAST.pos());
        step = fast ? 2 : 1;
        // Setting charge to 0 makes busy() true, so later presses are refused. With timer at 0,
        // the first reading comes 20 ticks later.
        charge = 0;
        timer = 0;
        rollTicks = -1;
        pause = -1;
        readings.clear();
        MissionC05.showCells(level, 0);
        MissionC05.setGate(level, false);
        MissionC05.placeRobot(level, City.C05_DOCK);
        MissionC05.runner = runner;
        progress.addAttempt("C05");
        Missions.Running.begin("C05");

        Holograms.set("c05_charge", MissionC05.chargeText());
        Fx.click(runner, City.C05_START.pos());
        Fx.bar(
                runner,
                (fast
                        ? "FAST charger: +" + MissionC05.NEED / 3 + " units every second."
                        : "SLOW charger: +1 unit every second.") + " Watch the bar.",
                Fx.AMBER);
    }

    // ── Charging ──────────────────────────────────────────────────────────

    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // This repaint waits until the store has loaded, because board and chargeText both read
        // saved progress.
        if (MissionC05.idlePending && ProgressStore.loaded()) {
            MissionC05.idlePending = false;
            // Repaint the holograms now that progress has loaded.
            Holograms.set("c05_board", MissionC05.board());
            Holograms.set("c05_charge", MissionC05.chargeText());
        }
        // Every 40 ticks, respawn a missing robot at its rest place while idle.
        if (++MissionC05.ticks % 40 == 0
                && !MissionC05.busy()
                && MissionC05.pause < 0
                && MissionC05.loaded(level)
                && (MissionC05.robot == null || MissionC05.robot.isRemoved())) {
            MissionC05.placeRobot(level, MissionC05.restPlace());
        }
        // The pause takes priority over everything else and counts down one per tick. At 60 that
        // is three seconds, after which settle repaints the world.
        if (MissionC05.pause >= 0) {
            if (--MissionC05.pause < 0) {
                MissionC05.settle(level);
            }
            return;
        }
        // opened sets rollTicks but leaves charge non-negative. Returning here stops any more
        // readings until the drive ends and endRun clears charge.
        if (MissionC05.rollTicks >= 0) {
            MissionC05.roll(level);
            return;
        }
        if (MissionC05.charge < 0) {
            return;
        }
        // One reading every 20 ticks, which is one per second.
        if (++MissionC05.timer < 20) {
            return;
        }
        MissionC05.timer = 0;
        ServerPlayer runner = MissionC05.runner;
        // A run whose player has left, or whose area has unloaded, is dropped without a verdict,
        // and the world is repainted to its idle look.
        if (runner == null || runner.isRemoved() || runner.hasDisconnected() || !MissionC05.loaded(level)) {
            MissionC05.endRun();
            MissionC05.settle(level);
            return;
        }

        MissionC05.charge = MissionC05.next(MissionC05.charge, MissionC05.step);
        MissionC05.readings.add(MissionC05.charge);
        MissionC05.showCells(level, MissionC05.charge);
        Holograms.set("c05_charge", MissionC05.chargeText());
        Fx.sound(
                runner,
                City.C05_CELLS.get(MissionC05.charge - 1),
                SoundEvents.NOTE_BLOCK_BIT.value(),
                0.6F,
                0.6F + MissionC05.charge * 0.1F);

        // The rule is tested before fullness, so a rule that first becomes true at 10 still opens
        // the gate.
        if (MissionC05.rule.test(MissionC05.charge, MissionC05.number)) {
            MissionC05.opened(level, runner);
        } else if (MissionC05.charge >= MissionC05.MAX) {
            MissionC05.never(runner);
        }
    }

    /**
     * Adds the step and caps the result at MAX: 9 + 2 gives 10, not 11.
     */
    static int next(int current, int stepSize) {
        return Math.min(MissionC05.MAX, current + stepSize);
    }

    /**
     * The gate opens and the drive starts on every trigger, right or wrong. The verdict compares
     * the charge against the first reading that is enough for this step.
     */
    private static void opened(ServerLevel level, ServerPlayer player) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        MissionC05.setGate(level, true);
        MissionC05.rollTicks = 0;

        int firstEnough = MissionC05.firstEnough(MissionC05.step);
        String test = MissionC05.step == 2 ? "FAST" : "SLOW";
        String sequenceText = MissionC05.sequence();

        // With SLOW, EQUALS 5 opens at 5, which is below 7, so it fires too early. MORE 7 opens at
        // 8 while 7 was already enough, so it fires late. AT_LEAST 7 opens at 7 and passes.
        if (MissionC05.charge < MissionC05.NEED) {
            MissionC05.judge(
                    player,
                    progress,
                    false,
                    test + " test: the gate opened at charge " + MissionC05.charge + " (" + sequenceText
                            + "). The robot needs " + MissionC05.NEED
                            + ": it would run flat on its route. " + "CHARGE " + rule.words + " " + number
                            + " was true too early.");
        } else if (MissionC05.charge > firstEnough) {
            MissionC05.judge(
                    player,
                    progress,
                    false,
                    test + " test: the charge reached " + firstEnough + " (enough) but the gate stayed shut until "
                            + MissionC05.charge + " (" + sequenceText + "). " + "CHARGE " + rule.words + " " + number
                            + " only became true one step late.");
        } else {
            // Only the flag for the speed just run is set; the other one needs its own run with
            // the same rule.
            if (MissionC05.step == 2) {
                MissionC05.fastOk = true;
            } else {
                MissionC05.slowOk = true;
            }
            MissionC05.judge(
                    player,
                    progress,
                    true,
                    test + " test PASSED: the gate opened at charge " + MissionC05.charge
                            + ", the first reading that is enough (" + sequenceText + ").");
        }
    }

    /**
     * Reached when the bar is full and the rule never held. Nothing opens, so there is no drive;
     * the run ends here and the pause follows.
     */
    private static void never(ServerPlayer player) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        String test = MissionC05.step == 2 ? "FAST" : "SLOW";
        String message = test
                + " test: the charge is full (" + MissionC05.MAX
                + ") and the gate never opened. The readings were " + MissionC05.sequence() + ": ";
        // EQUALS sampling a counter that always advances the same step can skip its
        // mark even though it climbs to 10. MORE/AT_LEAST cannot skip a mark.
        if (MissionC05.rule == Rule.EQUALS && !MissionC05.readings.contains(MissionC05.number)) {
            message += "they jumped over " + MissionC05.number + ", so CHARGE EQUALS " + MissionC05.number
                    + " was never true.";
        } else {
            message += "CHARGE " + rule.words + " " + number + " was never true.";
        }
        MissionC05.judge(player, progress, false, message);
        MissionC05.endRun();
        // The robot stays at the dock with the gate shut for 60 ticks; after that, settle repaints
        // the idle state.
        MissionC05.pause = 60;
    }

    /**
     * Every verdict passes through here. It stores the full message as the trace, refreshes the
     * board, shows a shortened tag and pushes the updated state to the player.
     */
    private static void judge(ServerPlayer player, PlayerProgress progress, boolean passed, String message) {
        progress.setTrace("C05", message);
        Holograms.set("c05_board", MissionC05.board());
        // The trace keeps the full readings; the tag drops the parenthesised list.
        String plain = message.replaceAll(" \\([0-9, ]+\\)", "");
        if (passed) {
            Fx.good(player, City.C05_START.pos());
            Fx.tag(
                    player,
                    "C05",
                    plain + (MissionC05.slowOk && MissionC05.fastOk
                            ? ""
                            : " Now flip the FAST CHARGER lever and START again with the same rule."),
                    Fx.OK);
        } else {
            Fx.bad(player, City.C05_START.pos());
            Fx.tag(player, "C05", plain + " Change the RULE or the NUMBER and START again.", Fx.WARN);
        }
        // completed is checked so the completion and rewards happen once, on the run that makes
        // both flags true.
        if (MissionC05.slowOk && MissionC05.fastOk && !progress.completed("C05")) {
            MissionC05.complete(player, progress);
        }
        CyberNetwork.push(player);
    }

    private static void complete(ServerPlayer player, PlayerProgress progress) {
        // The trace is overwritten with a summary of the winning rule, which replaces the message
        // judge just stored.
        progress.complete("C05");
        progress.setTrace(
                "C05",
                "OPEN WHEN CHARGE " + rule.words + " " + number
                        + ": opened at the first reading that is enough, with SLOW and FAST charging.");
        // This is a world property, not a player one. From then on gateOpenDone is true, so the
        // gate stays open, the cells stay full and the robot rests at the exit for everyone.
        ProgressStore.world().addProperty("robotGateOpen", true);
        ProgressStore.markDirty();
        // The reward, tag and module unlock run only when grant reports true.
        if (progress.grant("c05_complete")) {
            Reward.mission(
                    player,
                    Missions.C05,
                    "The charge is a number that changes: a VARIABLE. At " + MissionC05.NEED + " units, the gate opened!",
                    "Charge Gauge module (M > BUILD)",
                    City.C05_START.pos());
            Fx.tag(
                    player,
                    "YOU WON",
                    "CHARGE GAUGE for your plot (M, then BUILD). NEXT: the Metro Station across the avenue. Follow the top bar.",
                    Fx.CYAN);
            progress.unlockModule("charge_gauge");
        }
    }

    // ── The drive ─────────────────────────────────────────────────────────

    private static void roll(ServerLevel level) {
        // The drive lasts 40 ticks: t = rollTicks / 40, so at tick 20 the robot is halfway from
        // the dock to the exit. The 0.7 lift matches placeRobot.
        MissionC05.rollTicks++;
        double t = Math.min(1D, MissionC05.rollTicks / 40.0);
        if (MissionC05.robot != null && !MissionC05.robot.isRemoved()) {
            Vec3 at = City.C05_DOCK.lerp(City.C05_OUT, t);
            MissionC05.robot.snapTo(at.x, at.y + 0.7, at.z, 0F, 0F);
        }
        // When the drive ends, endRun clears charge and rollTicks, and a 60-tick pause follows
        // before the world is repainted.
        if (t >= 1D) {
            MissionC05.endRun();
            MissionC05.pause = 60;
        }
    }

    // ── World state ───────────────────────────────────────────────────────

    private static void settle(ServerLevel level) {
        // pause must be cleared first, because paintWorld refuses to paint while a pause is
        // counting.
        MissionC05.pause = -1;
        MissionC05.paintWorld(level);
    }

    private static Vec3 restPlace() {
        return MissionC05.gateOpenDone() ? City.C05_OUT : City.C05_DOCK;
    }

    /**
     * This is the first reading at or above NEED for a step: 7 for step 1 and 8 for step 2 (0, 2,
     * 4, 6, 8). stepSize must be positive for the loop to end.
     */
    private static int firstEnough(int stepSize) {
        int charge = 0;
        while (charge < MissionC05.NEED) {
            charge = MissionC05.next(charge, stepSize);
        }
        return charge;
    }

    private static String sequence() {
        // The list starts with the 0 the run began at, so a FAST run reads "0, 2, 4, 6, 8".
        StringBuilder builder = new StringBuilder("0");
        for (int reading : MissionC05.readings) {
            builder.append(", ").append(reading);
        }
        return builder.toString();
    }

    /**
     * Clears the run and drive state but leaves pause, the robot and the world untouched; callers
     * set pause or repaint as needed.
     */
    private static void endRun() {
        MissionC05.charge = -1;
        MissionC05.rollTicks = -1;
        MissionC05.runner = null;
        Missions.Running.end("C05");
    }

    private static void placeRobot(ServerLevel level, Vec3 at) {
        // An existing live robot is only moved, never duplicated.
        if (MissionC05.robot != null && !MissionC05.robot.isRemoved()) {
            MissionC05.robot.snapTo(at.x, at.y + 0.7, at.z, 0F, 0F);
            return;
        }
        // Remove stray robots before spawning a new one.
        MissionC05.cleanupStrayRobots(level);
        Display.ItemDisplay display = EntityTypes.ITEM_DISPLAY.create(level, EntitySpawnReason.COMMAND);
        // If create returns null, nothing spawns and robot keeps its old value, so the 40-tick
        // check tries again.
        if (display == null) {
            return;
        }
        // The cyber_robot tag is what cleanupStrayRobots matches.
        display.addTag("cyber_robot");
        display.addTag("cyber_transient");
        // A paper item rendered with the custom robot model.
        ItemStack model = new ItemStack(Items.PAPER);
        model.set(DataComponents.ITEM_MODEL, ZalvoTia.id("robot"));
        ((ItemDisplayAccess) display).zalvotia$setItemStack(model);
        ((ItemDisplayAccess) display).zalvotia$setItemTransform(ItemDisplayContext.FIXED);
        // Smooth movement, full brightness and a 1.4x scale.
        ((DisplayAccess) display).zalvotia$setPosRotInterpolation(2);
        ((DisplayAccess) display).zalvotia$setBrightness(Brightness.FULL_BRIGHT);
        ((DisplayAccess) display)
                .zalvotia$setTransformation(new Transformation(null, null, new Vector3f(1.4F, 1.4F, 1.4F), null));
        display.snapTo(at.x, at.y + 0.7, at.z, 0F, 0F);
        level.addFreshEntity(display);
        MissionC05.robot = display;
    }

    /** Removes all entities tagged cyber_robot around the dock and the exit, except
     * the robot controlled by this mission. Does nothing while the dock is not loaded.
     * Returns the number of entities removed. */
    public static int cleanupStrayRobots(ServerLevel level) {
        // Only the dock position is checked; an unloaded dock returns 0 without searching.
        if (!level.isLoaded(BlockPos.containing(City.C05_DOCK))) {
            return 0;
        }
        int removed = 0;
        // The search box spans the dock and the exit, grown by 8 blocks on every side, and it
        // skips the robot this mission currently holds.
        for (Entity entity : level.getEntities(
                (Entity) null,
                new AABB(City.C05_DOCK, City.C05_OUT).inflate(8D),
                candidate -> candidate.entityTags().contains("cyber_robot") && candidate != MissionC05.robot)) {
            entity.discard();
            removed++;
        }
        return removed;
    }

    // ── Integration contract ──────────────────────────────────────────────

    static boolean loaded(ServerLevel level) {
        // Cells, gate and dock must all be loaded before any run starts or the world is painted.
        return Fx.allLoaded(level, City.C05_CELLS)
                && Fx.allLoaded(level, City.C05_GATE)
                && level.isLoaded(BlockPos.containing(City.C05_DOCK));
    }

    /**
     * Puts the world into its idle look from saved progress. It returns false, and changes
     * nothing, while a run, drive or pause is active or the area is unloaded.
     */
    public static boolean paintWorld(ServerLevel level) {
        if (MissionC05.busy() || MissionC05.pause >= 0 || !MissionC05.loaded(level)) {
            return false;
        }
        // Strays are counted only when no live robot is held, because placeRobot reuses a live one
        // without cleaning up.
        if (MissionC05.robot == null || MissionC05.robot.isRemoved()) {
            MissionC05.straysAtStart += MissionC05.cleanupStrayRobots(level);
        }
        boolean gateOpen = MissionC05.gateOpenDone();
        MissionC05.setGate(level, gateOpen);
        // Idle cells are all lit once the gate is done and all dark before that, matching
        // chargeText.
        MissionC05.showCells(level, gateOpen ? MissionC05.MAX : 0);
        MissionC05.placeRobot(level, MissionC05.restPlace());
        Holograms.set("c05_charge", MissionC05.chargeText());
        Holograms.set("c05_board", MissionC05.board());
        return true;
    }

    /**
     * Lights the first lit cells and darkens the rest. Blocks are rewritten only when their full
     * state differs, with flag 2, which sends the change to clients.
     */
    private static void showCells(ServerLevel level, int lit) {
        for (int i = 0; i < City.C05_CELLS.size(); i++) {
            BlockPos pos = City.C05_CELLS.get(i);
            BlockState wanted = CyberBlocks.state(i < lit ? BlockSpec.NEON_CYAN : BlockSpec.SIGN_BACKING);
            if (!level.getBlockState(pos).equals(wanted)) {
                level.setBlock(pos, wanted, Block.UPDATE_CLIENTS);
            }
        }
    }

    /**
     * Only the block type is compared, not the full state. Flag 3 also notifies neighbouring
     * blocks as chains are placed or cleared.
     */
    private static void setGate(ServerLevel level, boolean open) {
        for (BlockPos pos : City.C05_GATE) {
            BlockState want = open ? Blocks.AIR.defaultBlockState() : Blocks.IRON_CHAIN.defaultBlockState();
            if (!level.getBlockState(pos).is(want.getBlock())) {
                level.setBlock(pos, want, Block.UPDATE_ALL);
            }
        }
    }

    /**
     * What the counter would record from zero to the cap with this rule and step.
     * Returns the charge at which to open, or -1 if the rule is never true.
     */
    public static int simulate(Rule rule, int target, int stepSize) {
        // Replays a run without the world. EQUALS 7 with step 2 returns -1, and AT_LEAST 7 with
        // step 2 returns 8.
        int charge = 0;
        while (charge < MissionC05.MAX) {
            charge = MissionC05.next(charge, stepSize);
            if (rule.test(charge, target)) {
                return charge;
            }
        }
        return -1;
    }

    /** True when the rule opens the gate at the first charge that is really enough
     * for the robot, with this charging speed. */
    public static boolean passes(Rule rule, int target, int stepSize) {
        // Example: MORE 6 opens at 7 with SLOW and at 8 with FAST, equal to firstEnough both
        // times, so it passes both.
        return MissionC05.simulate(rule, target, stepSize) == MissionC05.firstEnough(stepSize);
    }

    public static boolean busy() {
        // The pause is not counted as busy, so presses are accepted during it.
        return MissionC05.charge >= 0 || MissionC05.rollTicks >= 0;
    }

    /** Strays removed since this server start. */
    public static int straysAtStart() {
        return MissionC05.straysAtStart;
    }

    public static boolean slowOk() {
        return MissionC05.slowOk;
    }

    public static boolean fastOk() {
        return MissionC05.fastOk;
    }

    public static String rule() {
        return "CHARGE " + MissionC05.rule.words + " " + MissionC05.number;
    }

    public static boolean gateOpen(ServerLevel level) {
        // Only the first gate block is checked; the gate is treated as open when that block is
        // air.
        return level.getBlockState(City.C05_GATE.get(0)).isAir();
    }

    public static boolean robotPresent() {
        return MissionC05.robot != null && !MissionC05.robot.isRemoved();
    }

    /**
     * Restores the starting rule, EQUALS 7, and clears all run state. The robot reference is
     * dropped without discarding the entity, and step, timer and the stray count are left as they
     * are.
     */
    public static void reset() {
        MissionC05.rule = Rule.EQUALS;
        MissionC05.number = MissionC05.NEED;
        MissionC05.slowOk = MissionC05.fastOk = false;
        MissionC05.charge = -1;
        MissionC05.rollTicks = -1;
        MissionC05.pause = -1;
        MissionC05.readings.clear();
        MissionC05.robot = null;
        MissionC05.runner = null;
        Missions.Running.end("C05");
    }
}
