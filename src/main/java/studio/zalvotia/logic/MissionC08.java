/*
 * Runs a crossing-light puzzle: players edit an eight-step signal program at station buttons, and
 * RUN scores it once with simulate, replays that frozen result on the real signal blocks tick by
 * tick, then copies the three verdicts onto a hologram. The state is static and shared by
 * everyone, so only one run happens at a time; busy() is true while t is 0 or more and blocks
 * presses until judge or endRun resets it. The server tick drives the replay and, once a pass sets
 * the world flag trackLightsOn, an endless loop of FIXED on the same lamps.
 */
package studio.zalvotia.logic;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * C08 FIND THE FAULT. The player edits an 8-line crossing-light program,
 * RUN TESTS plays it once on the real signals, then the ORDER, SAFETY and
 * TIME tests judge it. Once it passes, the track lights loop the fixed program.
 */
public final class MissionC08 {
    /**
     * Never instantiated; every member is static, so there is one shared copy of the puzzle state.
     */
    private MissionC08() {}

    /**
     * ticks is how far each step advances simulated time, at 20 server ticks a second: a signal
     * change costs 10 ticks (0.5 s), WAIT 1 s costs 20 and WAIT 3 s costs 60.
     */
    public enum Instr {
        CARS_GREEN("CARS GREEN", 10),
        CARS_AMBER("CARS AMBER", 10),
        CARS_RED("CARS RED", 10),
        WALK_GREEN("WALK GREEN", 10),
        WALK_RED("WALK RED", 10),
        WAIT1("WAIT 1 s", 20),
        WAIT3("WAIT 3 s", 60);

        public final String words;
        public final int ticks;

        Instr(String words, int ticks) {
            this.words = words;
            this.ticks = ticks;
        }

        /**
         * WAIT instructions are neither cars() nor walk(), so simulate lets them only add time and
         * never records a change for them.
         */
        boolean cars() {
            return this == CARS_GREEN || this == CARS_AMBER || this == CARS_RED;
        }

        boolean walk() {
            return this == WALK_GREEN || this == WALK_RED;
        }
    }

    /** The program that arrives with a new save (the fault is planted). */
    static final Instr[] SHIPPED = {
            Instr.CARS_GREEN, Instr.WAIT3, Instr.CARS_AMBER, Instr.WAIT1,
            Instr.WALK_GREEN, Instr.CARS_RED, Instr.WAIT1, Instr.WALK_RED
    };
    /** The program the track lights loop after the tests pass. */
    public static final Instr[] FIXED = {
            Instr.CARS_GREEN, Instr.WAIT3, Instr.CARS_AMBER, Instr.WAIT1,
            Instr.CARS_RED, Instr.WALK_GREEN, Instr.WAIT3, Instr.WALK_RED
    };
    /** Global order test: exactly these changes, no extras, no silent steps. */
    static final Instr[] EXPECTED_ORDER = {
            Instr.CARS_GREEN, Instr.CARS_AMBER, Instr.CARS_RED, Instr.WALK_GREEN, Instr.WALK_RED
    };
    /** Shortest WALK green window, in ticks, that passes the TIME test. */
    public static final int MIN_WALK = 60;
    /**
     * Test names, indexed the same way as Result.pass, Result.why and verdict.
     */
    static final String[] TESTS = {"ORDER", "SAFETY", "TIME"};

    /**
     * Working copy that CHANGE edits; it is cloned so edits never alter SHIPPED, which UNDO and
     * reset copy back in.
     */
    private static final Instr[] prog = SHIPPED.clone();
    /** Selected line, 0-based. */
    private static int sel;
    /** Last verdict lines per test, filled after a RUN. */
    private static String[] verdict = {"", "", ""};
    /** Frozen result being replayed, or null. */
    private static Result shown;
    /** Replay tick, or -1 when idle. */
    private static int t = -1;
    /** Attract-loop tick. */
    private static int loopTick;
    /**
     * Player whose RUN is being replayed; tick ends the run if they are removed or disconnect.
     */
    private static ServerPlayer runner;
    /** Wait out session loading before painting anything. */
    private static boolean idlePending;
    /**
     * Lazily built simulate(FIXED) result that loop reuses on every tick.
     */
    private static Result fixedRun;
    /**
     * Last lights that loop painted; null forces the next loop tick to paint, which paintWorld
     * relies on.
     */
    private static Instr loopCars;
    private static Instr loopWalk;
    /**
     * Set by endRun so the next idle tick restores the idle lamps and holograms through
     * paintWorld.
     */
    private static boolean repaintPending;

    public static void register() {
        // The initial hologram text is built before progress loads, so trackOn may still read
        // false here; idlePending makes tick repaint once the store is loaded.
        Holograms.defineFixed("c08_board", City.C08_BOARD, 260, 0xC0101720, 0.9f, City.C08_BOARD_YAW, board(-1));
        Holograms.defineFixed("c08_results", City.C08_RESULTS, 300, 0xC0101720, 0.8f, 0f, results());
        // An exception in a tick is logged and the run ended, so a failure cannot leave busy()
        // true and lock out every press.
        ServerTickEvents.END_SERVER_TICK.register(s -> {
            try {
                tick(s);
            } catch (RuntimeException e) {
                ZalvoTia.LOG.error("C08 tick", e);
                endRun();
            }
        });
        // Static fields outlive a stopped server while the process keeps running, so reset returns
        // the program to SHIPPED for the next start.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset());
        ServerLifecycleEvents.SERVER_STARTED.register(s -> idlePending = true);
    }

    /** Whether the track lights run the fixed program (set once C08 passes). */
    static boolean trackOn() {
        // World-wide flag written by judge on the first pass; reads false whenever progress has
        // not loaded yet.
        return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "trackLightsOn", false);
    }

    /** One change to a signal during the replay. */
    public record Change(int line, Instr instr, int tick) {}

    /**
     * pass and why are indexed like TESTS; why holds null for each test that passed, and length is
     * the total ticks of all instructions.
     */
    public record Result(List<Change> changes, int length, boolean[] pass, String[] why) {
        public boolean allPass() {
            return pass[0] && pass[1] && pass[2];
        }
    }

    /**
     * Replays a program and tests it.
     * ORDER: exactly 5 changes in the briefed order. SAFETY: WALK only when CARS
     * are red. TIME: first WALK green to the next WALK red lasts at least three seconds.
     */
    public static Result simulate(Instr[] instrs) {
        // Both signal groups start red, so a leading CARS RED or WALK RED changes nothing and
        // records no Change.
        List<Change> changes = new ArrayList<>();
        Instr cars = Instr.CARS_RED;
        Instr walk = Instr.WALK_RED;
        int tick = 0;
        String unsafeWhy = null;
        for (int i = 0; i < instrs.length; i++) {
            Instr in = instrs[i];
            // A change is stamped with the tick before this instruction's own duration is added,
            // so it marks the moment the lamp switches.
            if (in.cars() && in != cars) {
                cars = in;
                changes.add(new Change(i + 1, in, tick));
            }
            if (in.walk() && in != walk) {
                walk = in;
                changes.add(new Change(i + 1, in, tick));
            }
            if (unsafeWhy == null && walk == Instr.WALK_GREEN && cars != Instr.CARS_RED) {
                unsafeWhy = "Line " + (i + 1) + ". EXPECTED: WALK green only while CARS are red."
                        + " OBSERVED: WALK green while CARS are "
                        + cars.words.substring(5).toLowerCase(Locale.ROOT) + ".";
            }
            // Trace of SHIPPED: CARS GREEN at 0, CARS AMBER at 70, WALK GREEN at 100, CARS RED at
            // 110, WALK RED at 140, for a total length of 150.
            tick += in.ticks;
        }
        boolean[] pass = new boolean[3];
        String[] why = new String[3];

        String orderWhy = null;
        for (int i = 0; i < Math.max(changes.size(), EXPECTED_ORDER.length) && orderWhy == null; i++) {
            Instr exp = i < EXPECTED_ORDER.length ? EXPECTED_ORDER[i] : null;
            Change c = i < changes.size() ? changes.get(i) : null;
            if (c == null || c.instr() != exp) {
                if (c == null) {
                    orderWhy = "After line 8. EXPECTED next: " + exp.words
                            + ". OBSERVED: nothing changed any more.";
                } else if (exp == null) {
                    orderWhy = "Line " + c.line() + ". EXPECTED: no more changes after WALK RED."
                            + " OBSERVED: " + c.instr().words + ".";
                } else {
                    orderWhy = "Line " + c.line() + ". EXPECTED change " + (i + 1) + ": " + exp.words
                            + ". OBSERVED: " + c.instr().words + ".";
                }
            }
        }
        pass[0] = orderWhy == null;
        why[0] = orderWhy;

        pass[1] = unsafeWhy == null;
        why[1] = unsafeWhy;

        Change green = null;
        Change off = null;
        // Takes the first WALK GREEN change and the first WALK RED after it; any later green
        // window is ignored.
        for (Change c : changes) {
            if (green == null && c.instr() == Instr.WALK_GREEN) {
                green = c;
            } else if (green != null && off == null && c.instr() == Instr.WALK_RED) {
                off = c;
            }
        }
        if (green == null) {
            why[2] = "EXPECTED: WALK green for at least 3 s. OBSERVED: WALK was never green.";
        } else {
            // With no closing WALK RED the window runs to the end of the program, and the green
            // instruction's own 10 ticks count toward it. SHIPPED gives 140 − 100 = 40 ticks, 2.0
            // s, below MIN_WALK; FIXED gives 180 − 110 = 70 ticks, 3.5 s, and passes.
            int windowTicks = (off == null ? tick : off.tick()) - green.tick();
            if (windowTicks < MIN_WALK) {
                why[2] = "Lines " + green.line() + " to " + (off == null ? 8 : off.line())
                        + ". EXPECTED: WALK green for at least 3 s. OBSERVED: "
                        + String.format(Locale.ROOT, "%.1f", windowTicks / 20.0) + " s.";
            }
        }
        pass[2] = why[2] == null;
        return new Result(changes, tick, pass, why);
    }

    /** Every one of the 7^8 programs, run through the model. */
    public static long countPassing() {
        // Counts like an odometer: idx holds one base-7 digit per line with idx[0] least
        // significant, so the loop visits all 7^8 = 5,764,801 programs exactly once.
        Instr[] v = Instr.values();
        long n = 0;
        Instr[] p = new Instr[8];
        int[] idx = new int[8];
        for (;;) {
            for (int i = 0; i < 8; i++) {
                p[i] = v[idx[i]];
            }
            if (simulate(p).allPass()) {
                n++;
            }
            int k = 0;
            // Carry: a digit that reaches v.length resets to 0 and the next one is bumped; k
            // reaching 8 means the last digit wrapped, so every combination has been tested.
            while (k < 8 && ++idx[k] == v.length) {
                idx[k++] = 0;
            }
            if (k == 8) {
                return n;
            }
        }
    }

    private static Component board(int hl) {
        MutableComponent m = Fx.text("C08  FIND THE FAULT\n", Fx.CYAN)
                .append(Fx.text("Fix the crossing lights so all 3 tests pass.\n", Fx.PALE))
                .append(Fx.text("A model: real crossings give walkers much longer.\n", 0x8899AA));
        // hl of -1 means no replay. Once the track is on and nothing is highlighted, the board
        // lists FIXED in green with no cursor instead of the player's edits.
        boolean fixed = trackOn() && hl < 0;
        for (int i = 0; i < prog.length; i++) {
            // During a replay the cursor follows the replayed line hl; otherwise it marks the
            // selected line.
            boolean on = !fixed && (hl >= 0 ? i == hl : i == sel);
            m.append(Fx.text((on ? "> " : "   ") + (i + 1) + "  "
                    + (fixed ? FIXED[i] : prog[i]).words + "\n",
                    on ? Fx.AMBER : (fixed ? Fx.OK : Fx.PALE)));
        }
        return m;
    }

    private static Component results() {
        // The TESTED OK panel appears only when no replay is in progress (t below 0).
        if (trackOn() && t < 0) {
            return Fx.text("TESTED OK\n", Fx.OK)
                    .append(Fx.text("ORDER, SAFETY and TIME all pass.\nThe track lights run the fixed program.",
                            Fx.PALE));
        }
        MutableComponent m = Fx.text("TEST RESULTS\n", Fx.CYAN);
        for (int i = 0; i < 3; i++) {
            String v = verdict[i];
            // Colour follows the verdict text: PASSED in green, empty as not run, and anything
            // else, a FAILED line, in red.
            m.append(Fx.text(TESTS[i] + ": " + (v.isEmpty() ? "not run" : v) + "\n",
                    v.startsWith("PASSED") ? Fx.OK : (v.isEmpty() ? Fx.PALE : Fx.WARN)));
        }
        return m;
    }

    // ---------------------------------------------------------------- presses

    public static void press(ServerPlayer player, City.Station s, ServerLevel level) {
        // Returns silently when the mission is not available to this player.
        if (!Missions.available(player, Missions.C08)) {
            return;
        }
        PlayerProgress p = ProgressStore.player(player.getUUID());
        p.setActive("C08");
        // Edits are refused during a replay because tick and lineAt read the live prog while the
        // frozen result plays.
        if (busy()) {
            Fx.bar(player, "The program is running. Watch the crossing lights.", Fx.AMBER);
            return;
        }
        // RUN is handled before the trackOn check so that start can answer a finished player with
        // its own message.
        if (s == City.C08_RUN) {
            start(player, level);
            return;
        }
        if (trackOn()) {
            Fx.bar(player, "These crossing lights are tested and fixed: the track runs the program"
                    + " that passed.", Fx.OK);
            return;
        }
        if (s == City.C08_LINE) {
            // LINE cycles the selection from 0 to 7 and wraps back to the first line.
            sel = (sel + 1) % prog.length;
            Fx.bar(player, "Line " + (sel + 1) + " selected: " + prog[sel].words
                    + ". Press CHANGE to pick another instruction.", Fx.CYAN);
        } else if (s == City.C08_CHANGE) {
            // CHANGE steps through the enum order, wrapping from WAIT 3 s back to CARS GREEN, so
            // reaching any instruction takes at most six presses.
            prog[sel] = Instr.values()[(prog[sel].ordinal() + 1) % Instr.values().length];
            Fx.bar(player, "Line " + (sel + 1) + " is now: " + prog[sel].words + ".", Fx.CYAN);
        } else if (s == City.C08_UNDO) {
            System.arraycopy(SHIPPED, 0, prog, 0, prog.length);
            sel = 0;
            Fx.bar(player, "The program is back as it was when you arrived (with its faults).",
                    Fx.PALE);
        } else {
            // Any other station changes nothing and skips the repaint and click.
            return;
        }
        // Guarded so that a player who already completed C08 does not clear the shared verdicts.
        if (!p.completed("C08")) {
            // Any edit invalidates the old verdict.
            verdict = new String[] {"", "", ""};
        }
        Holograms.set("c08_board", board(-1));
        Holograms.set("c08_results", results());
        Fx.click(player, s.pos());
    }

    private static void start(ServerPlayer player, ServerLevel level) {
        PlayerProgress p = ProgressStore.player(player.getUUID());
        // Either the player's own completion or the world flag ends the puzzle for this player.
        if (p.completed("C08") || trackOn()) {
            Fx.tag(player, "C08", "The crossing lights already pass: you finished Find the Fault."
                    + " Next: press M for your objective.", Fx.OK);
            return;
        }
        // Refuses rather than starting a replay that tick would abort on its first check of
        // loaded.
        if (!loaded(level)) {
            Fx.bar(player, "The test track is still loading. Try again in a moment.", Fx.AMBER);
            return;
        }
        // The verdict is fixed here; the replay only shows shown.changes on the lamps, so nothing
        // later can alter the outcome.
        shown = simulate(prog);
        // A t of 0 makes busy() true, which blocks every press until judge or endRun.
        t = 0;
        runner = player;
        verdict = new String[] {"", "", ""};
        // Lamps start red and red to match the initial state that simulate assumes.
        showLights(level, Instr.CARS_RED, Instr.WALK_RED);
        p.addAttempt("C08");
        Missions.Running.begin("C08");
        Holograms.set("c08_results", Fx.text("RUNNING THE PROGRAM...\n", Fx.AMBER)
                .append(Fx.text("watch the crossing lights", Fx.PALE)));
        Fx.click(player, City.C08_RUN.pos());
        Fx.bar(player, "RUN TESTS: the program plays once on the real lights, then the 3 tests"
                + " judge it.", Fx.AMBER);
    }

    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // One-shot repaint after a server start, waiting for saved progress so board and results
        // read trackOn correctly.
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            Holograms.set("c08_board", board(-1));
            Holograms.set("c08_results", results());
        }
        if (t < 0) {
            // A pending repaint comes first; while it is not yet done, because the C07 to C10 desks
            // are not confirmed or paintWorld returns false, the attract loop runs instead when the
            // track is on.
            if (repaintPending && CityState.c07DesksWorld() && paintWorld(level)) {
                repaintPending = false;
            } else if (trackOn() && loaded(level)) {
                loop(level);
            }
            return;
        }
        ServerPlayer player = runner;
        if (player == null || player.isRemoved() || player.hasDisconnected()) {
            endRun();
            return;
        }
        if (!loaded(level)) {
            // The test track unloaded under the replay: never paint into a void.
            endRun();
            return;
        }
        // Replay the frozen program on the real signals.
        Instr cars = Instr.CARS_RED;
        Instr walk = Instr.WALK_RED;
        // Changes are in tick order, so folding those up to t and stopping at the first later one
        // gives the lamp state at tick t.
        for (Change c : shown.changes()) {
            if (c.tick() <= t) {
                if (c.instr().cars()) {
                    cars = c.instr();
                } else {
                    walk = c.instr();
                }
            } else {
                break;
            }
        }
        showLights(level, cars, walk);
        // The board repaints every 5 ticks rather than on every tick.
        if (t % 5 == 0) {
            Holograms.set("c08_board", board(lineAt(t)));
        }
        // A hat click marks each change on the tick it happens.
        for (Change c : shown.changes()) {
            if (c.tick() == t) {
                Fx.sound(player, City.C08_RUN.pos(),
                        SoundEvents.NOTE_BLOCK_HAT.value(), 0.6f, 1.2f);
            }
        }
        t++;
        // Holds the final lights for 10 ticks past the program's end; SHIPPED, 150 ticks long, is
        // judged once t reaches 161.
        if (t > shown.length() + 10) {
            judge(level, player);
        }
    }

    /**
     * Maps a replay tick to the program line running at it by summing durations; for SHIPPED, tick
     * 75 falls in 70 to 80, the third line (index 2). Ticks past the end map to the last line.
     */
    private static int lineAt(int tick) {
        int acc = 0;
        for (int i = 0; i < prog.length; i++) {
            if (tick < acc + prog[i].ticks) {
                return i;
            }
            acc += prog[i].ticks;
        }
        return prog.length - 1;
    }

    private static void judge(ServerLevel level, ServerPlayer player) {
        PlayerProgress p = ProgressStore.player(player.getUUID());
        Result r = shown;
        for (int i = 0; i < 3; i++) {
            // The why text follows "FAILED. ", which results() colours red.
            verdict[i] = r.pass()[i] ? "PASSED" : "FAILED. " + r.why()[i];
        }
        endRun();
        Holograms.set("c08_board", board(-1));
        Holograms.set("c08_results", results());
        if (!r.allPass()) {
            // Reports only the first failing test in TESTS order, while the tag counts every
            // failed one.
            int f = !r.pass()[0] ? 0 : !r.pass()[1] ? 1 : 2;
            p.setTrace("C08", TESTS[f] + " test failed. " + r.why()[f]);
            Fx.bad(player, City.C08_RUN.pos());
            Fx.tag(player, "C08", (r.pass()[0] ? 0 : 1) + (r.pass()[1] ? 0 : 1)
                    + (r.pass()[2] ? 0 : 1) + " of 3 tests failed. " + TESTS[f] + ": " + r.why()[f]
                    + " Pick that LINE, CHANGE it and RUN TESTS again.", Fx.WARN);
            CyberNetwork.push(player);
            return;
        }
        // Completion, trace, world flag and reward are applied only once per player.
        if (!p.completed("C08")) {
            p.complete("C08");
            StringBuilder desc = new StringBuilder();
            for (int i = 0; i < prog.length; i++) {
                desc.append(i + 1).append(' ').append(prog[i].words).append(i < prog.length - 1 ? ", " : "");
            }
            p.setTrace("C08", "All 3 tests pass with: " + desc + ".");
            // Setting this world flag makes trackOn true, which switches the board to FIXED, locks
            // edits and starts loop on the track lamps.
            ProgressStore.world().addProperty("trackLightsOn", true);
            ProgressStore.markDirty();
            // Reward, tag and module unlock happen only when grant returns true.
            if (p.grant("c08_complete")) {
                Reward.mission(player, Missions.C08, "Test, compare, fix, test again: that"
                        + " is DEBUGGING.", "Traffic Light module (M > BUILD)", City.C08_RUN.pos());
                Fx.tag(player, "YOU WON", "TRAFFIC LIGHT for your plot (M, then BUILD). NEXT:"
                        + " the Lift Works, west of AMPERE TOWER. Follow the top bar.", Fx.CYAN);
                p.unlockModule("traffic_light");
            }
        }
        CyberNetwork.push(player);
    }

    /**
     * Exactly one lamp per group is lit; every other lamp shows the backing block.
     */
    private static void showLights(ServerLevel level, Instr cars, Instr walk) {
        for (BlockPos b : City.C08_CARS_RED) {
            set(level, b, cars == Instr.CARS_RED ? BlockSpec.SIGNAL_RED : BlockSpec.SIGN_BACKING);
        }
        for (BlockPos b : City.C08_CARS_AMBER) {
            set(level, b, cars == Instr.CARS_AMBER ? BlockSpec.NEON_AMBER : BlockSpec.SIGN_BACKING);
        }
        for (BlockPos b : City.C08_CARS_GREEN) {
            set(level, b, cars == Instr.CARS_GREEN ? BlockSpec.SIGNAL_GREEN : BlockSpec.SIGN_BACKING);
        }
        for (BlockPos b : City.C08_WALK_RED) {
            set(level, b, walk == Instr.WALK_RED ? BlockSpec.SIGNAL_RED : BlockSpec.SIGN_BACKING);
        }
        for (BlockPos b : City.C08_WALK_GREEN) {
            set(level, b, walk == Instr.WALK_GREEN ? BlockSpec.SIGNAL_GREEN : BlockSpec.SIGN_BACKING);
        }
    }

    private static void set(ServerLevel level, BlockPos p, BlockSpec spec) {
        BlockState want = CyberBlocks.state(spec);
        // Writing only on a difference keeps the replay and loop from re-sending unchanged blocks;
        // flag 2 sends the change to clients without a neighbour update.
        if (!level.getBlockState(p).equals(want)) {
            level.setBlock(p, want, Block.UPDATE_CLIENTS);
        }
    }

    private static void loop(ServerLevel level) {
        if (fixedRun == null) {
            fixedRun = simulate(FIXED);
        }
        Result r = fixedRun;
        // A 20-tick tail follows each cycle; FIXED lasts 190 ticks, giving a 210-tick period.
        int period = r.length() + 20;
        int ph = (loopTick++) % period;
        Instr cars = Instr.CARS_RED;
        Instr walk = Instr.WALK_RED;
        for (Change c : r.changes()) {
            if (c.tick() <= ph) {
                if (c.instr().cars()) {
                    cars = c.instr();
                } else {
                    walk = c.instr();
                }
            } else {
                break;
            }
        }
        // In the tail the cars are forced red; walk is already WALK RED from the program's last
        // change.
        if (ph >= r.length()) {
            cars = Instr.CARS_RED;
        }
        // Lamps are only touched when the state differs from the last paint.
        if (cars == loopCars && walk == loopWalk) {
            return;
        }
        loopCars = cars;
        loopWalk = walk;
        showLights(level, cars, walk);
    }

    /** Whether the crossing's signal chunks are loaded. */
    static boolean loaded(ServerLevel level) {
        // Only the cars-red and walk-green groups are checked as the sign that the crossing's
        // chunks are loaded.
        return Fx.allLoaded(level, City.C08_CARS_RED) && Fx.allLoaded(level, City.C08_WALK_GREEN);
    }

    /**
     * Paints the idle lights and both holograms once the crossing is loaded.
     * Returns false while a run is busy or the chunks are not loaded yet.
     */
    public static boolean paintWorld(ServerLevel level) {
        if (busy() || !loaded(level)) {
            return false;
        }
        // With the track on, the lamps are left to loop, which the cleared cache below makes
        // repaint on its next tick.
        if (!trackOn()) {
            showLights(level, Instr.CARS_RED, Instr.WALK_RED);
        }
        loopCars = null; // repaint the attract loop
        loopWalk = null;
        Holograms.set("c08_board", board(-1));
        Holograms.set("c08_results", results());
        return true;
    }

    private static void endRun() {
        // Clears busy() and asks the next idle tick to repaint; the verdicts stay as judge set
        // them.
        t = -1;
        runner = null;
        repaintPending = true;
        Missions.Running.end("C08");
    }

    /** On server stop: back to the shipped program. */
    public static void reset() {
        // Restores every editable and replay field, so the next server start shows SHIPPED with no
        // verdict.
        System.arraycopy(SHIPPED, 0, prog, 0, prog.length);
        sel = 0;
        t = -1;
        loopTick = 0;
        verdict = new String[] {"", "", ""};
        shown = null;
        runner = null;
        repaintPending = false;
        loopCars = null;
        loopWalk = null;
        Missions.Running.end("C08");
    }

    // ------------------------------------------------------------ accessors

    public static boolean busy() {
        return t >= 0;
    }

    public static int selected() {
        return sel;
    }

    public static Instr line(int i) {
        // An i outside 0 to 7 throws ArrayIndexOutOfBoundsException.
        return prog[i];
    }

    public static String verdict(int i) {
        return verdict[i];
    }

    public static Instr[] shipped() {
        // Returns a copy, so callers cannot change the shipped program.
        return SHIPPED.clone();
    }
}
