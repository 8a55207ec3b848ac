/*
 * Runs a puzzle where a player picks, for each of the four arrows of a lift state machine, the
 * event that moves it on, then plays those rules through three timed scenes on a cargo lift built
 * from blocks. The nested Sim is the pure tick-by-tick model and gives the verdict. press routes
 * station buttons to plate cycling, TEST and STOP, and the server tick steps the running Sim once
 * per tick, paints cabin, doors and lamps from it, then starts the next scene or ends the run. All
 * state is static and shared, with runner as the single player whose test is live; after a pass a
 * world flag makes the same tick drive an endless shuttle Sim with the solution rules.
 */
package studio.zalvotia.logic;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * C09 - THE LIFT CONTROLLER.
 *
 * Four WHEN plates, one per state-machine arrow. Each holds one event:
 * IDLE > REQUESTED, REQUESTED > MOVING, MOVING > ARRIVED and ARRIVED > IDLE
 * each wait for the event on their plate. The TEST button runs the real
 * cargo lift through 3 scenes.
 *
 * The controller is a model, not a real lift: real lifts have many more
 * safety checks.
 *
 * Rules and simulation live in Sim; this class animates the lamps, the
 * doors and the cabin, and moves progress on the server tick.
 */
public final class MissionC09 {

    private MissionC09() {
    }

    /** The four state-machine states. */
    public enum State {
        /**
         * The ordinals 0 to 3 index the rules array, the lamp groups and the plates, and the next
         * state is always ordinal + 1 mod 4, so this order is the cycle itself.
         */
        IDLE("IDLE: waiting, doors open"),
        REQUESTED("REQUESTED: doors closing"),
        MOVING("MOVING: doors shut"),
        ARRIVED("ARRIVED: doors open");

        public final String words;

        State(String words) {
            this.words = words;
        }
    }

    /** The four events a WHEN plate can hold. */
    public enum Event {
        /**
         * Pressing a WHEN plate steps through these in declaration order, wrapping from TIMER back
         * to BUTTON.
         */
        BUTTON("BUTTON PRESSED"),
        DOORS_SHUT("DOORS SHUT"),
        FLOOR("FLOOR REACHED"),
        TIMER("3 s PASSED");

        public final String words;

        Event(String words) {
            this.words = words;
        }
    }

    /**
     * Floors 0 and TRAVEL are the only stops, so a full trip at TICKS_PER_BLOCK takes 7 * 10 = 70
     * ticks.
     */
    public static final int TRAVEL = 7;
    public static final int TICKS_PER_BLOCK = 10; // 0.5 s per floor
    public static final int TIMER_TICKS = 60;     // 3 s
    public static final int DOORS_NORMAL = 20;    // 1 s
    public static final int DOORS_SLOW = 70;      // 3.5 s trolley
    /**
     * Any non-IDLE state that waits longer than this without its event counts as a violation.
     */
    public static final int STUCK_TICKS = 160;    // 8 s

    /** The three cabin scenes: where the cabin is and where calls come. */
    public record Scene(String name, int startPos, int[] presses, int doorTicks, int length) {
    }

    /**
     * Scene 2 starts at the top and presses twice so a second press can be wrongly taken as
     * another event, and scene 3 has 70-tick doors so a 60-tick TIMER fires before they are shut.
     */
    public static final Scene[] SCENES = {
            new Scene("ONE PRESS", 0, new int[]{80}, DOORS_NORMAL, 300),
            new Scene("DOUBLE PRESS", TRAVEL, new int[]{20, 30}, DOORS_NORMAL, 200),
            new Scene("SLOW DOORS", 0, new int[]{20}, DOORS_SLOW, 250),
    };

    /** The answer, also used by the idle shuttle. */
    public static final Event[] SOLUTION = {Event.BUTTON, Event.DOORS_SHUT, Event.FLOOR, Event.TIMER};

    /**
     * One chosen event per arrow, null meaning the plate still shows "?"; the TEST button refuses
     * to start while any entry is null.
     */
    private static final Event[] when = new Event[4];

    /**
     * The live Sim, either the test scene or the shuttle; null when neither has started since the
     * last end or repaint.
     */
    private static Sim sim;
    /**
     * Index of the running test scene, -1 when no test runs; busy() reads only this.
     */
    private static int scene = -1;
    private static int shuttle;
    /**
     * Cabin floor the next shuttle Sim starts from.
     */
    private static int restPos;
    private static int pauseMsg;
    /**
     * Signature of the last painted frame; -1 forces the next paint to write every block.
     */
    private static int lastSig = -1;
    private static String status = "";
    /**
     * Player whose test is running; the tick ends the run once this player is gone.
     */
    private static ServerPlayer runner;

    /** Every lamp cell, flattened once for chunk checks. */
    private static final List<BlockPos> LAMPS = City.C09_STATE_LAMPS.stream()
            .flatMap(Collection::stream).toList();

    /** Create the fixed holograms and hook the server tick. */
    public static void register() {
        // Board, plates and state labels are fixed holograms; the lift sign uses define, and all
        // of them are later updated through Holograms.set.
        Holograms.defineFixed("c09_board", City.C09_BOARD, 300, 0xC0101720, 0.9f, -90, board());
        for (int i = 0; i < 4; i++) {
            Holograms.defineFixed("c09_when" + i, City.C09_WHEN_PLATES.get(i), 120, 0xC0101720, 0.9f, 0, plate(i));
        }
        String[] stateLines = {"IDLE\nwaiting, doors open", "REQUESTED\ndoors closing",
                "MOVING\ndoors shut", "ARRIVED\ndoors open"};
        for (int i = 0; i < 4; i++) {
            Holograms.defineFixed("c09_state" + i, City.C09_STATE_LABELS.get(i), 120, 0x00000000, 0.85f, 0,
                    Fx.text(stateLines[i], Fx.PALE));
        }
        Holograms.define("c09_lift_sign", City.C09_LIFT_SIGN, 160, 0xA0101720, 0.8f, liftSign());
        // Guarded: an exception is logged and ends the running test.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Without this catch a failing tick would leave scene set and the lift frozen
            // mid-test; endRun clears the run and queues a repaint.
            try {
                tick(server);
            } catch (RuntimeException e) {
                ZalvoTia.LOG.error("C09 tick", e);
                endRun();
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        // Labels depend on liftOn, which is false until progress is loaded, so the first tick
        // after loading refreshes them.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> idlePending = true);
    }

    /** True once C09 passed and the cargo lift carries crates by itself. */
    public static boolean liftOn() {
        // The flag is world-wide, not per player: once any player passes, the lift runs for
        // everyone.
        return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "skyLiftOn", false);
    }

    // ----- simulation (pure) ----------------------------------------------

    /** One scene of the lift controller, tick by tick. */
    public static final class Sim {

        /**
         * doorShut counts ticks spent closing in REQUESTED, stateTicks counts non-ready ticks in
         * the current state, and t is the scene clock the presses are matched against.
         */
        public State state = State.IDLE;
        public int t;
        public int stateTicks;
        public int doorShut;
        public int pos;
        public int moveTimer;
        public int trips;
        public boolean doorsClosed;
        public String violation;

        private final Event[] rules;
        final Scene sc;
        /**
         * Floor the cabin is heading for, set on entering MOVING.
         */
        private int target = -1;

        Sim(Event[] rules, Scene sc) {
            // The array is copied, so later edits to the plates never change a Sim already built.
            this.rules = rules.clone();
            this.sc = sc;
            this.pos = sc.startPos();
        }

        boolean atStop() {
            return pos == 0 || pos == TRAVEL;
        }

        /** 0 open, 1 shut. */
        public double doorFraction() {
            // In REQUESTED the fraction grows linearly, e.g. 10 of 20 door ticks gives 0.5;
            // ARRIVED and IDLE report fully open.
            if (state == State.MOVING) {
                return 1;
            }
            if (state == State.REQUESTED) {
                return Math.min(1.0, (double) doorShut / sc.doorTicks());
            }
            return 0;
        }

        /** One tick; returns false once the scene is over. */
        public boolean tick() {
            // A violation or the end of the scene freezes the Sim, so extra calls change nothing.
            if (violation != null || t >= sc.length()) {
                return false;
            }
            boolean press = false;
            for (int at : sc.presses()) {
                if (at == t) {
                    press = true;
                }
            }

            boolean shutNow = false;
            // Doors close only in REQUESTED; shutNow is true on exactly the one tick the count
            // reaches doorTicks, which is what DOORS_SHUT listens for.
            if (state == State.REQUESTED && doorShut < sc.doorTicks()) {
                doorShut++;
                if (doorShut == sc.doorTicks()) {
                    shutNow = true;
                    doorsClosed = true;
                }
            }
            boolean arrivesNow = false;
            // The cabin moves one floor every 10 ticks and arrivesNow is true only on the tick it
            // reaches the target, giving one FLOOR event and one trip per journey.
            if (state == State.MOVING && pos != target && ++moveTimer >= TICKS_PER_BLOCK) {
                moveTimer = 0;
                pos += target > pos ? 1 : -1;
                if (pos == target) {
                    arrivesNow = true;
                    trips++;
                }
            }
            // TIMER fires when 60 non-ready ticks have been counted in the current state, because
            // stateTicks is reset on entry and checked before it is incremented.
            boolean timer = stateTicks == TIMER_TICKS;

            Event want = rules[state.ordinal()];
            // A null rule is never ready, so the Sim waits there until the stuck check or the
            // scene end.
            boolean ready = want != null && switch (want) {
                case BUTTON -> press;
                case DOORS_SHUT -> shutNow;
                case FLOOR -> arrivesNow;
                case TIMER -> timer;
            };
            if (ready) {
                State next = State.values()[(state.ordinal() + 1) % 4];
                enter(next, press);
            } else if (++stateTicks > STUCK_TICKS && state != State.IDLE) {
                violation = "The lift was stuck in " + state.name()
                        + " for 8 s: its event never happened, so nothing moved it on.";
            }
            t++;
            return violation == null && t < sc.length();
        }

        /**
         * Safety checks run on the move into each state. In scene 1 with the solution, the press
         * at t=80 enters REQUESTED, the doors shut at t=100, the cabin reaches floor 7 at t=170
         * and TIMER returns it to IDLE at t=231.
         */
        private void enter(State next, boolean press) {
            // With TIMER on plate 1 the Sim leaves IDLE at t=60 with no press, which is caught
            // here.
            if (next == State.REQUESTED && !press) {
                violation = "The lift started getting ready by itself: nobody had pressed the button.";
            }
            if (next == State.REQUESTED) {
                doorShut = 0;
                doorsClosed = false;
            }
            if (next == State.MOVING) {
                if (!doorsClosed) {
                    violation = "The lift started MOVING while its doors were still open.";
                }
                // The target is always the other stop, so each MOVING is one full trip from 0 to 7
                // or back.
                target = pos == 0 ? TRAVEL : 0;
                moveTimer = 0;
            }
            // With TIMER on the MOVING arrow, 60 ticks give only 6 of the 7 floors, so the cabin
            // sits at 6 and this fires.
            if (next == State.ARRIVED && !atStop()) {
                violation = "The doors opened BETWEEN two floors: the cabin was still moving.";
            }
            if (next == State.ARRIVED || next == State.IDLE) {
                doorsClosed = false;
            }
            state = next;
            stateTicks = 0;
        }

        /** The scene verdict, or null when it went cleanly. */
        public String verdict() {
            // Checks run in priority order: a violation first, then no trip, too many trips, and
            // finally not ending in IDLE.
            String scene = "Scene " + sc.name() + ". ";
            if (violation != null) {
                return scene + "EXPECTED: safe moves only. OBSERVED: " + violation;
            }
            if (trips == 0) {
                return scene + "EXPECTED: one trip. OBSERVED: the lift never moved; it stayed "
                        + state.name() + " (it is waiting for an event that never happens).";
            }
            if (trips > 1) {
                return scene + "EXPECTED: one trip. OBSERVED: " + trips + " trips.";
            }
            if (state != State.IDLE) {
                return scene + "EXPECTED: back to IDLE after the trip. OBSERVED: stuck in "
                        + state.name() + ".";
            }
            return null;
        }
    }

    /** Run all 3 scenes; 0 = all clean, else the 1-based failing scene. */
    public static int simulate(Event[] rules) {
        // Stops at the first bad scene; with the solution it returns 0, and with TIMER on plate 2
        // scenes 1 and 2 pass but the slow doors of scene 3 make it return 3.
        for (int i = 0; i < SCENES.length; i++) {
            Sim s = new Sim(rules, SCENES[i]);
            while (s.tick()) {
            }
            if (s.verdict() != null) {
                return i + 1;
            }
        }
        return 0;
    }

    // ----- presentation -----------------------------------------------------

    private static Component board() {
        MutableComponent out = Fx.text("C09  LIFT CONTROLLER\n", Fx.CYAN)
                .append(Fx.text("Choose the event for each arrow. One press = one safe trip.\n", Fx.PALE))
                .append(Fx.text("A model: real lifts have many more safety checks.\n", 0x8899AA));
        // After a pass the status line is replaced by the tested message, but only while no scene
        // is running.
        if (liftOn() && scene < 0) {
            return out.append(Fx.text("TESTED: the cargo lift carries crates by itself.", Fx.OK));
        }
        return out.append(Fx.text(status.isEmpty() ? "Press TEST to play the 3 scenes." : status,
                status.startsWith("PASSED") ? Fx.OK : Fx.PALE));
    }

    private static Component plate(int arrow) {
        String[] arrows = {"IDLE > REQUESTED", "REQUESTED > MOVING", "MOVING > ARRIVED", "ARRIVED > IDLE"};
        // After the pass the plates show the solution in green whatever the player chose; an unset
        // plate shows "?" in orange.
        Event e = liftOn() ? SOLUTION[arrow] : when[arrow];
        return Fx.text("WHEN " + (arrow + 1) + "  " + arrows[arrow] + "\n", Fx.CYAN)
                .append(Fx.text(e == null ? "?" : e.words,
                        e == null ? Fx.WARN : liftOn() ? Fx.OK : Fx.AMBER));
    }

    private static Component liftSign() {
        if (liftOn()) {
            return Fx.text("CARGO LIFT\n", Fx.OK)
                    .append(Fx.text("tested: it carries crates by itself", Fx.PALE));
        }
        return Fx.text("CARGO LIFT: OUT OF ORDER\n", Fx.AMBER)
                .append(Fx.text("fix its controller at the desk (C09)", Fx.PALE));
    }

    // ----- buttons -----------------------------------------------------------

    public static void press(ServerPlayer player, City.Station station, ServerLevel level) {
        // Unavailable players get no feedback; others mark C09 as their active mission even when
        // the press does nothing else.
        if (!Missions.available(player, Missions.C09)) {
            return;
        }
        ProgressStore.player(player.getUUID()).setActive("C09");

        // Once the lift is on and idle, every button only explains that the job is done.
        if (liftOn() && !busy()) {
            Fx.bar(player, "This lift controller is tested and fixed: the cargo lift runs by itself now.", Fx.OK);
            return;
        }
        // STOP is handled before the busy check so it still works while a test runs.
        if (station == City.C09_STOP) {
            stop(player, level);
            return;
        }
        // Plates and TEST are locked while a test runs.
        if (busy()) {
            Fx.bar(player, "The lift test is running. Press STOP to stop it.", Fx.AMBER);
            return;
        }
        if (station == City.C09_TEST) {
            start(player, level);
            return;
        }

        int arrow = station == City.C09_WHEN1 ? 0 : station == City.C09_WHEN2 ? 1
                : station == City.C09_WHEN3 ? 2 : station == City.C09_WHEN4 ? 3 : -1;
        // Any other station maps to -1 and is ignored; a plate steps from null to BUTTON, then on
        // through the events, wrapping by the modulo.
        if (arrow < 0) {
            return;
        }
        when[arrow] = Event.values()[(when[arrow] == null ? 0 : when[arrow].ordinal() + 1) % Event.values().length];
        // Clearing status drops an old STOPPED or scene message from the board once the rules
        // change.
        status = "";
        Holograms.set("c09_when" + arrow, plate(arrow));
        Holograms.set("c09_board", board());
        Fx.click(player, station.pos());
        Fx.bar(player, "WHEN " + (arrow + 1) + ": " + when[arrow].words + ".", Fx.CYAN);
    }

    private static void start(ServerPlayer player, ServerLevel level) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        // Already completed or a world already switched on means nothing is left to test.
        if (progress.completed("C09") || liftOn()) {
            // Already finished: there is nothing left to test.
            Fx.tag(player, "C09", "The lift already works: you finished the Lift Controller."
                    + " Next: press M for your objective.", Fx.OK);
            return;
        }
        for (int i = 0; i < 4; i++) {
            if (when[i] == null) {
                Fx.bar(player, "WHEN " + (i + 1) + " still shows ?: press each WHEN button to choose"
                        + " its moment first.", Fx.AMBER);
                return;
            }
        }
        // Painting needs every cabin, door and lamp block loaded, so the run is refused rather
        // than started half visible.
        if (!loaded(level)) {
            Fx.bar(player, "The lift room is still loading. Try again in a moment.", Fx.AMBER);
            return;
        }
        // Order matters: runner and the running mark are set before beginScene makes busy() true.
        runner = player;
        progress.addAttempt("C09");
        Missions.Running.begin("C09");
        beginScene(level, 0);
        Fx.click(player, City.C09_TEST.pos());
        Fx.bar(player, "TEST: 3 scenes on the real cargo lift. Watch the lit state and the doors.", Fx.AMBER);
    }

    private static void beginScene(ServerLevel level, int index) {
        scene = index;
        sim = new Sim(when, SCENES[index]);
        status = "SCENE " + (index + 1) + " OF 3: " + SCENES[index].name()
                + (index == 2 ? " (a trolley slows the doors to 3.5 s)" : "");
        // Each new scene starts with a full repaint, since the old signature may match the new
        // frame by chance.
        lastSig = -1;
        paint(level, sim);
        Holograms.set("c09_board", board());
    }

    private static void stop(ServerPlayer player, ServerLevel level) {
        Fx.click(player, City.C09_STOP.pos());
        if (!busy()) {
            Fx.bar(player, "Nothing to stop.", Fx.PALE);
            return;
        }
        // The trace records which scene was stopped before endRun clears scene.
        ProgressStore.player(player.getUUID()).setTrace("C09",
                "Stopped with STOP during scene " + SCENES[scene].name() + ".");
        status = "STOPPED";
        endRun();
        Fx.bar(player, "Stopped. The lift goes back to its rest place.", Fx.AMBER);
    }

    // ----- the server tick -------------------------------------------------

    private static void tick(MinecraftServer server) {
        // Only the overworld is checked, for both the idle paths and a running test.
        ServerLevel level = server.overworld();
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            refreshLabels();
        }
        if (scene < 0) {
            // A pending repaint must succeed before the shuttle may run; until then the idle tick
            // only retries the repaint.
            if (repaintPending && CityState.c07DesksWorld() && paintWorld(level)) {
                repaintPending = false;
            } else if (!repaintPending && liftOn() && loaded(level)) {
                shuttle(level);
            }
            return;
        }

        ServerPlayer player = runner;
        // A missing or disconnected runner or unloaded lift ends the run, since no one is left to
        // report to.
        if (player == null || player.isRemoved() || player.hasDisconnected() || !loaded(level)) {
            endRun();
            return;
        }
        // While someone stands in the shaft the Sim is not stepped, so scene timing freezes; the
        // message shows on the first paused tick and then every 20th.
        if (someoneInShaft(level)) {
            if (pauseMsg++ % 20 == 0) {
                Fx.bar(player, "Paused: someone is in the lift shaft. Step out and the test goes on.", Fx.AMBER);
            }
            return;
        }

        State before = sim.state;
        int beforePos = sim.pos;
        boolean running = sim.tick();
        paint(level, sim);
        if (sim.state != before) {
            // Pitch rises with the new state: 0.8 for IDLE, 1.0, 1.2 and 1.4 for ARRIVED.
            Fx.sound(player, City.C09_TEST.pos(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                    0.6f, 0.8f + sim.state.ordinal() * 0.2f);
        }
        if (sim.pos != beforePos) {
            Fx.sound(player, cabinAt(sim.pos), SoundEvents.PISTON_EXTEND, 0.3f, 1.4f);
        }
        // The board is rewritten every 5 sim ticks or on a state change rather than every tick.
        if (sim.t % 5 == 0 || sim.state != before) {
            status = "SCENE " + (scene + 1) + " OF 3: " + SCENES[scene].name()
                    + "\nNOW: " + sim.state.words;
            Holograms.set("c09_board", board());
        }
        // The final tick is still painted and sounded above before the scene is judged.
        if (running) {
            return;
        }

        PlayerProgress progress = ProgressStore.player(player.getUUID());
        String verdict = sim.verdict();
        // A bad verdict ends the whole test at that scene; later scenes do not run.
        if (verdict != null) {
            progress.setTrace("C09", verdict);
            status = "STOPPED IN SCENE " + (scene + 1) + ": see the CODE tab (M)";
            Fx.bad(player, City.C09_TEST.pos());
            Fx.tag(player, "C09", verdict + " Change a WHEN plate and TEST again.", Fx.WARN);
            endRun();
            CyberNetwork.push(player);
            return;
        }
        if (scene < SCENES.length - 1) {
            Fx.good(player, City.C09_TEST.pos());
            beginScene(level, scene + 1);
            return;
        }

        // Only the third clean scene reaches here, and rewards are given only on the first
        // completion.
        status = "PASSED: all 3 scenes";
        endRun();
        if (!progress.completed("C09")) {
            progress.complete("C09");
            progress.setTrace("C09", "WHEN 1 " + when[0].words + ", WHEN 2 " + when[1].words + ", WHEN 3 "
                    + when[2].words + ", WHEN 4 " + when[3].words
                    + ": one safe trip in every scene.");
            // The world flag switches the cargo lift on for everyone.
            ProgressStore.world().addProperty("skyLiftOn", true);
            // The world flag must be saved, or the lift would turn off again after a restart.
            ProgressStore.markDirty();
            // The reward messages and module unlock are shown only when grant returns true.
            if (progress.grant("c09_complete")) {
                Reward.mission(player, Missions.C09,
                        "One state at a time, one arrow at a time: a STATE MACHINE.",
                        "Lift Call Panel module (M > BUILD)", City.C09_TEST.pos());
                Fx.tag(player, "YOU WON", "LIFT CALL PANEL for your plot (M, then BUILD)."
                        + " The cargo lift now runs by itself. NEXT: the Power House by the garden stage."
                        + " Follow the top bar.", Fx.CYAN);
                progress.unlockModule("lift_call");
                Fx.tag(player, "SAFETY", "Real lifts have many more safety checks and are looked after by"
                        + " engineers: never hold or force lift doors.", Fx.PALE);
            }
        }
        // Labels switch to the tested text now that liftOn is true.
        refreshLabels();
        CyberNetwork.push(player);
    }

    /** After victory the cargo lift pendulums for show, forever. */
    private static void shuttle(ServerLevel level) {
        // Someone in the shaft freezes the shuttle as it freezes a test.
        if (someoneInShaft(level)) {
            return;
        }
        // When a shuttle scene ends, a new one starts from the cabin's last floor, so the target
        // flips each time and the cabin swings between 0 and 7; each 300-tick scene calls at 40,
        // arrives at 130 and is back in IDLE at 191.
        if (sim == null || !sim.tick()) {
            int startPos = sim == null ? restPos : sim.pos;
            sim = new Sim(SOLUTION, new Scene("SHUTTLE", startPos, new int[]{40}, DOORS_NORMAL, 300));
        }
        // restPos follows the cabin so a fresh shuttle Sim begins where the cabin stands.
        restPos = sim.pos;
        // The shuttle paints on every second tick only, though the Sim steps on every tick.
        if (++shuttle % 2 == 0) {
            paint(level, sim);
        }
    }

    private static boolean someoneInShaft(ServerLevel level) {
        // Any player in the overworld inside the shaft box counts, not only the runner.
        for (ServerPlayer player : level.players()) {
            if (City.C09_SHAFT.contains(player.position())) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos cabinAt(int pos) {
        // Floor n of the Sim is n blocks above the cabin base.
        return City.C09_CABIN_BASE.above(pos);
    }

    // ----- cabin, doors and lamps ---------------------------------------------

    private static void paint(ServerLevel level, Sim sim) {
        // The signature packs floor, state and the door fraction rounded to 0..3, e.g. floor 2 in
        // REQUESTED half shut gives 2000 + 100 + 2 = 2102; an equal signature skips the block
        // writes.
        int sig = sim.pos * 1000 + sim.state.ordinal() * 100
                + (int) Math.round(sim.doorFraction() * 3);
        if (sig == lastSig) {
            return;
        }
        lastSig = sig;

        // The cabin: a 3x3 grate floor at its level with a barrel above the
        // middle; the rest of the shaft is air.
        BlockPos base = City.C09_CABIN_BASE;
        // Every cell of the 3x3 shaft from floor 0 to TRAVEL + 1 is rewritten, which wipes the
        // cabin's old place; TRAVEL + 1 leaves room for the barrel when the cabin is at the top.
        for (int y = 0; y <= TRAVEL + 1; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos cell = base.offset(dx, y, dz);
                    BlockState want = y == sim.pos
                            ? CyberBlocks.state(BlockSpec.CATWALK_GRATE)
                            : y == sim.pos + 1 && dx == 0 && dz == 0
                                    ? Blocks.BARREL.defaultBlockState()
                                    : Blocks.AIR.defaultBlockState();
                    set(level, cell, want);
                }
            }
        }

        // The door at the stop where the cabin is follows the sim; the other
        // door stays shut.
        double shutFraction = sim.doorFraction();
        // Only the door at the stop where the cabin sits follows the Sim; between floors both
        // doors are fully shut.
        boolean lowClosed = sim.pos == 0;
        boolean highClosed = sim.pos == TRAVEL;
        door(level, City.C09_DOOR_LOW, lowClosed ? shutFraction : 1);
        door(level, City.C09_DOOR_HIGH, highClosed ? shutFraction : 1);

        // One lamp group per state, in state order; only the current state's group is cyan.
        for (int i = 0; i < 4; i++) {
            for (BlockPos lamp : City.C09_STATE_LAMPS.get(i)) {
                set(level, lamp, sim.state.ordinal() == i
                        ? CyberBlocks.state(BlockSpec.NEON_CYAN)
                        : Blocks.REDSTONE_LAMP.defaultBlockState());
            }
        }
    }

    /** Animate one door: cells come in pairs, the first pairs shut first. */
    private static void door(ServerLevel level, List<BlockPos> columns, double fraction) {
        // Pairs shut are the fraction of the pair count rounded, e.g. 6 cells give 3 pairs and 0.5
        // shuts 2 of them; an odd last cell belongs to a pair that can never shut.
        int shut = (int) Math.round(fraction * (columns.size() / 2));
        for (int i = 0; i < columns.size(); i++) {
            int column = i / 2;
            set(level, columns.get(i), column < shut
                    ? Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_GRAY).defaultBlockState()
                    : Blocks.AIR.defaultBlockState());
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState want) {
        // Writing only changed states keeps repeated paints cheap, and UPDATE_CLIENTS sends the
        // change to clients.
        if (!level.getBlockState(pos).equals(want)) {
            level.setBlock(pos, want, Block.UPDATE_CLIENTS);
        }
    }

    static boolean loaded(ServerLevel level) {
        // Top and bottom of the shaft, both doors and every lamp must be loaded, matching
        // everything paint writes.
        return level.isLoaded(City.C09_CABIN_BASE) && level.isLoaded(City.C09_CABIN_BASE.above(TRAVEL + 1))
                && Fx.allLoaded(level, City.C09_DOOR_HIGH) && Fx.allLoaded(level, City.C09_DOOR_LOW)
                && Fx.allLoaded(level, LAMPS);
    }

    private static void refreshLabels() {
        // Rebuilt from the current liftOn, status and plates each time.
        Holograms.set("c09_board", board());
        for (int i = 0; i < 4; i++) {
            Holograms.set("c09_when" + i, plate(i));
        }
        Holograms.set("c09_lift_sign", liftSign());
    }

    // ----- re-entry repaint and server-stop reset ---------------------------------

    private static boolean repaintPending;
    /**
     * repaintPending is set by endRun and cleared once paintWorld succeeds; idlePending is set on
     * server start and cleared on the first tick with progress loaded.
     */
    private static boolean idlePending;

    public static boolean paintWorld(ServerLevel level) {
        // Refuses while a test runs, the lift is unloaded or someone is in the shaft, and the idle
        // tick retries until it works.
        if (busy() || !loaded(level) || someoneInShaft(level)) {
            return false;
        }
        // The idle lift is drawn as a fresh Sim, so the cabin sits at floor 0 in IDLE with the low
        // door open, and the shuttle later starts again from floor 0.
        sim = null;
        restPos = 0;
        lastSig = -1;
        paint(level, new Sim(SOLUTION, SCENES[0]));
        refreshLabels();
        return true;
    }

    private static void endRun() {
        // The cabin's last floor is kept before the Sim is dropped.
        if (sim != null) {
            restPos = sim.pos;
        }
        scene = -1;
        runner = null;
        sim = null;
        // The world is left as the last frame drew it, so a repaint is queued to put the idle lift
        // back.
        repaintPending = true;
        Missions.Running.end("C09");
    }

    public static void reset() {
        // Runs on server stop, so a new start begins with blank plates and no run; the world flag
        // lives in ProgressStore and is not cleared here.
        Arrays.fill(when, null);
        scene = -1;
        sim = null;
        status = "";
        runner = null;
        shuttle = 0;
        restPos = 0;
        pauseMsg = 0;
        lastSig = -1;
        repaintPending = false;
        Missions.Running.end("C09");
    }

    public static boolean busy() {
        // True only while a test scene is active; the shuttle never sets scene.
        return scene >= 0;
    }

    /** The chosen rules spelled out. */
    public static String rules() {
        // Names joined by spaces with "?" for unset plates, e.g. "BUTTON ? FLOOR TIMER".
        StringBuilder sb = new StringBuilder();
        for (Event e : when) {
            sb.append(e == null ? "?" : e.name()).append(' ');
        }
        return sb.toString().trim();
    }

    /** The state the current sim is in. */
    public static String stateNow() {
        // Reads whichever Sim is live, test or shuttle; with none it reports IDLE.
        return sim == null ? "IDLE" : sim.state.name();
    }

    /** The cabin floor of the current sim. */
    public static int cabinPos() {
        // Floor of the live test or shuttle Sim, 0 when there is none.
        return sim == null ? 0 : sim.pos;
    }
}
