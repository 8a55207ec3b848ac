/*
 * Runs a timed crossing-button exercise on the server and scores it by counting light changes.
 * Static fields hold the chosen listen mode, the cooldown index and the per-test pass flags, plus
 * the state of the one run that may be active. A player press either changes a setting or starts a
 * run. After that, the END_SERVER_TICK hook replays that test's scripted down ranges tick by tick
 * through `triggers` and the cooldown gate, toggles the signal blocks and logs each transition to
 * a hologram. At tick RUN_TICKS `finish` passes the test only on exactly one change. Once all
 * three tests pass, the world flag is stored and the crossing is repainted, and `simulate` applies
 * the same rule without touching the world.
 */
package studio.zalvotia.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * C06 "Quiet Crossing": a pedestrian crossing button must give exactly one
 * light change per use. The player picks how the handler listens (on press
 * or while down) and a cooldown, then runs three scripted button tests.
 */
public final class MissionC06 {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MissionC06() {
    }

    /** A scripted run: the tick ranges during which the button is held down. */
    public enum Test {
        /** One press. */
        TAP("1 PRESS", new int[][]{{10, 30}}),
        /** Three quick taps. */
        TAPS("3 QUICK TAPS", new int[][]{{10, 14}, {18, 22}, {26, 30}}),
        /** A four-second hold. */
        HOLD("HOLD 4 s", new int[][]{{10, 90}});

        public final String label;
        /**
         * Each pair is a half-open tick range [start, end), so {10, 30} is down for ticks 10
         * through 29.
         */
        final int[][] down;

        Test(String label, int[][] down) {
            this.label = label;
            this.down = down;
        }

        /**
         * Because the ranges are half-open, TAPS is up at tick 14 and down again at 18, which
         * gives three separate rising edges at ticks 10, 18 and 26.
         */
        boolean isDown(int tick) {
            for (int[] v : down) {
                if (tick >= v[0] && tick < v[1]) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Cooldown options in TICKS (0 = no cooldown). Always shown in seconds. */
    public static final int[] COOLDOWNS = {0, 20, 60};
    /** Length of one test in game ticks (6 seconds). */
    public static final int RUN_TICKS = 120;
    /** How often a WHILE DOWN handler re-checks its inputs, in ticks (0.25 s). */
    public static final int CHECK_EVERY = 5;

    /** The handler settings and the per-test pass flags. */
    private static boolean onPress;
    /**
     * An index into COOLDOWNS, not a tick count; it cycles 0, 1, 2 and is converted to ticks
     * wherever it is used.
     */
    private static int cooldown;
    /**
     * Indexed by Test ordinal: 0 is TAP, 1 is TAPS, 2 is HOLD.
     */
    private static final boolean[] ok = new boolean[3];

    // ---- the running test ----------------------------------------------------
    private static Test test;
    /** Game ticks since the test started; -1 when idle. */
    private static int t = -1;
    /** The cooldown must END at this tick before a walk may start. */
    private static int until;
    /** Ticks left to look at the board after a test; then clean up. */
    private static int rest = -1;
    /**
     * The button state of the previous tick, which ON PRESS needs to tell a fresh press from a
     * held button.
     */
    private static boolean prevDown;
    /**
     * The current light state; it starts false (WAIT) on every run and flips on each accepted
     * trigger.
     */
    private static boolean walk;
    /** Ticks at which the light changed in the current test. */
    private static final List<Integer> changes = new ArrayList<>();
    /** Timeline lines: one per button or light transition. */
    private static final List<String> log = new ArrayList<>();
    /**
     * The player who started the run; if they leave, the run is aborted and gets no verdict.
     */
    private static ServerPlayer runner;
    private static boolean idlePending;

    /**
     * Must be called once at startup: it defines both holograms and installs the tick and
     * lifecycle hooks that drive every run.
     */
    public static void register() {
        Holograms.defineFixed("c06_board", new Vec3(-54.0, 68.15, -116.0), 300,
                0xC0101720, 1.0f, 0.0f, board());
        // Timeline hologram: starts with a hint and fills with the test log.
        Holograms.define("c06_timeline", new Vec3(-54.0, 66.05, -115.4), 220,
                0xA0101720, 0.7f, Fx.text("TIMELINE\nRun a test: every button change\nand light change shows here.", 0x8899AA));
        // A runtime exception is logged and the run is aborted, which sets t to -1, so later ticks
        // return early instead of failing again on every tick.
        ServerTickEvents.END_SERVER_TICK.register(srv -> {
            try {
                tick(srv);
            } catch (RuntimeException e) {
                ZalvoTia.LOG.error("C06 tick", e);
                abort();
            }
        });
        // Static fields outlive a single server in the same JVM, so settings and results are wiped
        // when the server stops.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset());
        // The board is refreshed on a later tick, once the progress store has loaded.
        ServerLifecycleEvents.SERVER_STARTED.register(s -> idlePending = true);
    }

    static boolean crossingFixed() {
        // Reads false until the progress store has loaded, so an early call never counts as fixed.
        return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "crossingFixed", false);
    }

    private static String cooldownWords() {
        // The local t shadows the run-tick field. Index 2 gives 60 ticks, which 60 / 20 turns into
        // "3 s".
        int t = COOLDOWNS[cooldown];
        return t == 0 ? "OFF" : (t / 20) + " s";
    }

    private static Component board() {
        StringBuilder tests = new StringBuilder();
        for (Test x : Test.values()) {
            // TAPS and HOLD get shorter names so the three results fit on one board line.
            String name = x == Test.TAPS ? "3 TAPS" : x == Test.HOLD ? "HOLD" : x.label;
            tests.append(name).append(": ").append(ok[x.ordinal()] ? "PASSED" : "not yet")
                    .append(x == Test.HOLD ? "" : "   ");
        }
        boolean fixed = ok[0] && ok[1] && ok[2];
        return Fx.text("C06  QUIET CROSSING\n", Fx.CYAN)
                .append(Fx.text("One use of the button = ONE light change.\n", Fx.PALE))
                .append(Fx.text("LISTEN: " + (onPress ? "ON PRESS (an event)" : "WHILE DOWN (checks all the time)")
                        + "   COOLDOWN: " + cooldownWords() + "\n", Fx.AMBER))
                .append(Fx.text(tests.toString(), fixed ? Fx.OK : Fx.PALE));
    }

    /** Handles a press on one of the crossing rig's stations. */
    public static void press(ServerPlayer player, City.Station station, ServerLevel level) {
        // Players for whom the mission is not available get no feedback at all.
        if (!Missions.available(player, Missions.C06)) {
            return;
        }
        PlayerProgress atom = ProgressStore.player(player.getUUID());
        atom.setActive("C06");
        // This check comes before the setting stations too, so LISTEN and COOLDOWN cannot change
        // halfway through a run, where they would change the rule mid-test.
        if (busy()) {
            // Never interrupt a running test.
            Fx.bar(player, "A test is running (" + String.format(Locale.ROOT, "%.0f", RUN_TICKS / 20.0) + " seconds). Watch the crossing light.", Fx.AMBER);
            return;
        }
        if (station == City.C06_TAP || station == City.C06_TAPS || station == City.C06_HOLD) {
            Test which = station == City.C06_TAP ? Test.TAP
                    : station == City.C06_TAPS ? Test.TAPS : Test.HOLD;
            start(player, level, which);
            return;
        }
        // A setting press: clears the test results unless the mission is already completed.
        if (station == City.C06_LISTEN) {
            onPress = !onPress;
        } else if (station == City.C06_COOLDOWN) {
            // Steps through the cooldown options and wraps: 0 → 1 → 2 → 0.
            cooldown = (cooldown + 1) % COOLDOWNS.length;
        } else {
            return;
        }
        // Captured before the reset so the message can say that earlier passes were wiped.
        boolean hadPasses = ok[0] || ok[1] || ok[2];
        // Once the mission is completed the passes are kept, so the board keeps showing all three
        // as PASSED.
        if (!atom.completed("C06")) {
            Arrays.fill(ok, false);
        }
        Holograms.set("c06_board", board());
        Fx.click(player, station.pos());
        Fx.bar(player, "LISTEN " + (onPress ? "ON PRESS" : "WHILE DOWN")
                        + ", COOLDOWN " + cooldownWords() + "."
                        + (hadPasses && !atom.completed("C06") ? " All three tests reset." : ""),
                Fx.CYAN);
    }

    /** Starts a scripted test run. */
    private static void start(ServerPlayer player, ServerLevel level, Test which) {
        PlayerProgress atom = ProgressStore.player(player.getUUID());
        // Returns silently when the rig is not loaded, so no attempt is counted and no run starts.
        if (!loaded(level)) {
            return;
        }
        // A completed mission cannot be rerun; the player gets a pointer to the next objective
        // instead.
        if (atom.completed("C06")) {
            Fx.tag(player, "C06", "The crossing already works: you finished the Quiet Crossing."
                    + " Next: press M for your objective.", Fx.OK);
            return;
        }
        test = which;
        t = 0;
        // until = 0 lets the first trigger, at any tick, change the light.
        until = 0;
        rest = -1;
        prevDown = false;
        walk = false;
        runner = player;
        changes.clear();
        log.clear();
        // The start of the test is a known POINT: signals dark, button lamp off.
        setSignal(level, false);
        setButtonLamp(level, false);
        // Each run counts as one attempt.
        atom.addAttempt("C06");
        Missions.Running.begin("C06");
        Holograms.set("c06_timeline", Fx.text("TEST " + which.label + "\n(starting)", Fx.AMBER));
        Fx.click(player, City.C06_TAP.pos());
        Fx.bar(player, "TEST " + which.label + ": a pedestrian uses the crossing button."
                + " Watch the light.", Fx.AMBER);
    }

    /** The press-detection rule for one tick (pure: simulate calls it too). */
    static boolean triggers(boolean onPress, boolean down, boolean prevDown, int tick) {
        // ON PRESS fires only on a rising edge. WHILE DOWN fires on every tick divisible by
        // CHECK_EVERY while the button is down, so HOLD (ticks 10–89) triggers at 10, 15, …, 85,
        // which is 16 times.
        return onPress ? (down && !prevDown) : (down && tick % CHECK_EVERY == 0);
    }

    private static void tick(MinecraftServer server) {
        // The board is rebuilt here, not in SERVER_STARTED, because the pass flags shown depend on
        // the store having loaded.
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            Holograms.set("c06_board", board());
        }
        ServerLevel level = server.overworld();
        // The post-test countdown runs even while idle. When it drops below zero the signal is
        // reset, but only if no new run has started in the meantime, so a fresh test's light is
        // never overwritten.
        if (rest >= 0) {
            rest--;
            if (rest < 0 && t < 0 && loaded(level)) {
                setSignal(level, false);
            }
        }
        if (t < 0) {
            return;
        }
        ServerPlayer who = runner;
        // Any of these ends the run without a verdict. The signal blocks are left as they are, and
        // the pass flags stay unchanged.
        if (who == null || who.isRemoved() || who.hasDisconnected() || !loaded(level)) {
            abort();
            return;
        }
        // The log size is remembered so the timeline hologram is rebuilt only on ticks that added
        // a line.
        int lines = log.size();
        // 1) Button state, one log line per transition.
        boolean down = test.isDown(t);
        if (down != prevDown) {
            setButtonLamp(level, down);
            log.add(String.format(Locale.ROOT, "%.2f s  button %s", t / 20.0, down ? "DOWN" : "up"));
        }
        // 2) The listen rule for this tick.
        if (triggers(onPress, down, prevDown, t)) {
            // The cooldown gate. ON PRESS with a 20-tick cooldown on TAPS fires at 10 and sets
            // until to 30, so the taps at 18 and 26 are ignored and the run has one change.
            if (t >= until) {
                // 3) Toggle the light and start the cooldown.
                walk = !walk;
                changes.add(t);
                // The cooldown runs from this change. WHILE DOWN with 60 ticks on HOLD still fires
                // at 10 and again at 70, giving two changes and a fail.
                until = t + COOLDOWNS[cooldown];
                setSignal(level, walk);
                Fx.sound(who, City.C06_WALK.get(0), SoundEvents.NOTE_BLOCK_BELL.value(),
                        0.7f, walk ? 1.4f : 0.9f);
                log.add(String.format(Locale.ROOT, "%.2f s  light -> %s", t / 20.0, walk ? "WALK" : "WAIT"));
            } else if (onPress || !prevDown) {
                log.add(String.format(Locale.ROOT, "%.2f s  ignored (cooldown)", t / 20.0));
            }
        }
        // Updated after the trigger check, so `triggers` always compares against the previous
        // tick.
        prevDown = down;
        if (log.size() != lines) {
            Holograms.set("c06_timeline", timeline());
        }
        // Ticks 0 through 119 are processed, and `finish` runs on the tick that processes 119.
        t++;
        if (t < RUN_TICKS) {
            return;
        }
        finish(level, who);
    }

    private static Component timeline() {
        // Show only the last lines of the log.
        int show = 8;
        int skip = Math.max(0, log.size() - show);
        StringBuilder body = new StringBuilder();
        if (skip > 0) {
            body.append("... ").append(skip).append(" earlier lines\n");
        }
        for (int i = skip; i < log.size(); i++) {
            body.append(log.get(i)).append(i < log.size() - 1 ? "\n" : "");
        }
        return Fx.text("TEST " + test.label + "   light changes: " + changes.size() + "\n", Fx.AMBER)
                .append(Fx.text(body.toString(), Fx.PALE));
    }

    private static void finish(ServerLevel level, ServerPlayer who) {
        PlayerProgress atom = ProgressStore.player(who.getUUID());
        int changeCount = changes.size();
        Test tested = test;
        // Only exactly one change passes. Zero fails, and so does any repeat, even a correct WALK
        // followed by WAIT.
        boolean passed = changeCount == 1;
        String verdict;
        if (passed) {
            ok[tested.ordinal()] = true;
            verdict = tested.label + " test PASSED: exactly one change (WALK at "
                    + secs(changes.get(0)) + ").";
        } else if (changeCount == 0) {
            verdict = tested.label + " test: the light never changed."
                    + " The controller must react to the button.";
        } else if (!onPress) {
            verdict = tested.label + " test: the light changed " + changeCount + " times"
                    + " (the 2nd change at " + secs(changes.get(1)) + ")."
                    + " WHILE DOWN kept checking " + (tested == Test.HOLD ? "while the button was held" : "while the button was down")
                    + " and changed the light again"
                    + (COOLDOWNS[cooldown] > 0 ? " each time its cooldown ran out." : " at every check.")
                    + " One use of the button must give one change.";
        } else {
            verdict = tested.label + " test: the light changed " + changeCount + " times"
                    + " (the 2nd change at " + secs(changes.get(1)) + ")."
                    + " ON PRESS reacted to every tap: " + changeCount
                    + " taps are " + changeCount + " events. Something must ignore"
                    + " presses that come too soon.";
        }
        atom.setTrace("C06", verdict);
        // abort must come first: it sets t to -1, so busy() is false for the board and for
        // paintWorld below. It keeps `changes` and `log`, so the last timeline stays readable.
        abort();
        // Let the board read for two seconds, then darken the crossing.
        rest = 40;
        Holograms.set("c06_board", board());
        if (passed) {
            Fx.good(who, City.C06_TAP.pos());
            Fx.tag(who, "C06", verdict + (ok[0] && ok[1] && ok[2]
                    ? "" : " Run the other tests with the same rule."), Fx.OK);
        } else {
            Fx.bad(who, City.C06_TAP.pos());
            Fx.tag(who, "C06", verdict + " Change LISTEN or COOLDOWN and test again.", Fx.WARN);
        }
        // Completion: all three tests passed.
        if (ok[0] && ok[1] && ok[2] && !atom.completed("C06")) {
            atom.complete("C06");
            atom.setTrace("C06", "LISTEN " + (onPress ? "ON PRESS" : "WHILE DOWN")
                    + ", COOLDOWN " + cooldownWords()
                    + ": one change for 1 press, 3 quick taps and a" + " 4"
                    + " s hold.");
            ProgressStore.world().addProperty("crossingFixed", true);
            ProgressStore.markDirty();
            // paintWorld can run here because abort already cleared the run.
            rest = -1; // no delayed darkening; paintWorld sets the final state
            paintWorld(level);
            // The reward message, the banner and the module unlock happen only when grant returns
            // true.
            if (atom.grant("c06_complete")) {
                Reward.mission(who, Missions.C06, "React once, at the moment of the press: "
                                + "that is an EVENT.",
                        "Crossing Button module (M > BUILD)", City.C06_TAP.pos());
                Fx.tag(who, "YOU WON",
                        "CROSSING BUTTON for your plot (M, then BUILD). The metro"
                                + " carriage lights up. NEXT: the Parcel Post on Exchange"
                                + " Lane, by the Arrival Hall. Follow the top bar.", Fx.CYAN);
                atom.unlockModule("crossing_button");
            }
        }
        // The player's updated progress is sent to the client after every finished run, passed or
        // not.
        CyberNetwork.push(who);
    }

    private static String secs(int ticks) {
        return String.format(Locale.ROOT, "%.2f s", ticks / 20.0);
    }

    /** True when every block this mission touches is loaded. */
    static boolean loaded(ServerLevel level) {
        // A run needs every signal, window and lamp position loaded; start refuses to begin and
        // tick aborts otherwise.
        return Fx.allLoaded(level, City.C06_WAIT) && Fx.allLoaded(level, City.C06_WALK)
                && Fx.allLoaded(level, City.C06_CARRIAGE_WINDOWS) && level.isLoaded(City.C06_BUTTON_LAMP);
    }

    /**
     * Paints the crossing from the saved state: signals and button lamp off,
     * carriage windows lit only once the crossing is fixed. Returns false
     * while a test runs or the blocks are not loaded.
     */
    public static boolean paintWorld(ServerLevel level) {
        // Returns false without changing anything; a caller can call it again later, after the run
        // ends or the area loads.
        if (busy() || !loaded(level)) {
            return false;
        }
        boolean fixed = crossingFixed();
        setSignal(level, false);
        setButtonLamp(level, false);
        for (BlockPos window : City.C06_CARRIAGE_WINDOWS) {
            // Windows show a light panel once the crossing is fixed and tinted glass before that,
            // and they are written only when they differ.
            BlockState want = fixed ? CyberBlocks.state(BlockSpec.LIGHT_PANEL)
                    : Blocks.TINTED_GLASS.defaultBlockState();
            if (!level.getBlockState(window).equals(want)) {
                level.setBlock(window, want, Block.UPDATE_CLIENTS);
            }
        }
        if (fixed) {
            Holograms.set("c06_timeline", Fx.text("CROSSING OK\n", Fx.OK)
                    .append(Fx.text("One press, one change:\nthe light listens for an event.", Fx.PALE)));
        }
        Holograms.set("c06_board", board());
        return true;
    }

    // ---- the light and the button lamp -----------------------------------------

    /** WALK: wait signals dark, walk signals green; otherwise wait red, walk dark. */
    private static void setSignal(ServerLevel level, boolean walk) {
        for (BlockPos p : City.C06_WAIT) {
            put(level, p, CyberBlocks.state(walk ? BlockSpec.SIGN_BACKING : BlockSpec.SIGNAL_RED));
        }
        for (BlockPos p : City.C06_WALK) {
            put(level, p, CyberBlocks.state(walk ? BlockSpec.SIGNAL_GREEN : BlockSpec.SIGN_BACKING));
        }
    }

    private static void setButtonLamp(ServerLevel level, boolean down) {
        put(level, City.C06_BUTTON_LAMP, CyberBlocks.state(down ? BlockSpec.NEON_PALE : BlockSpec.SIGN_BACKING));
    }

    /** Writes the block only if it differs from the desired state. */
    private static void put(ServerLevel level, BlockPos pos, BlockState state) {
        // Skipping equal states avoids sending a block update every time the signal is repainted.
        if (!level.getBlockState(pos).equals(state)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    /** Counts the light changes a test would produce with the given settings. */
    public static int simulate(boolean onPress, int cooldown, Test which) {
        // Uses the same `triggers` rule and cooldown gate as the live run but has no log, sounds
        // or blocks, so its count matches what `finish` would see. For example, ON PRESS with
        // index 1 gives 1 for each of the three tests.
        boolean prev = false;
        int until = 0;
        int changes = 0;
        for (int tick = 0; tick < RUN_TICKS; tick++) {
            boolean down = which.isDown(tick);
            if (triggers(onPress, down, prev, tick) && tick >= until) {
                changes++;
                until = tick + COOLDOWNS[cooldown];
            }
            prev = down;
        }
        return changes;
    }

    /**
     * Clears only the run marker and the runner; `test`, `changes` and `log` survive for the
     * verdict and the timeline.
     */
    private static void abort() {
        t = -1;
        runner = null;
        Missions.Running.end("C06");
    }

    public static boolean busy() {
        return t >= 0;
    }

    /**
     * The index follows Test ordinal; a value outside 0–2 throws ArrayIndexOutOfBoundsException.
     */
    public static boolean passed(int testIndex) {
        return ok[testIndex];
    }

    /** Resets all mission state; also run when the server stops. */
    public static void reset() {
        // The settings return to WHILE DOWN with no cooldown, and any run or pending reset
        // countdown is cancelled.
        onPress = false;
        cooldown = 0;
        Arrays.fill(ok, false);
        t = -1;
        rest = -1;
        runner = null;
        changes.clear();
        log.clear();
        Missions.Running.end("C06");
    }
}
