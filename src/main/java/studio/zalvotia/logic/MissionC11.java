/*
 * Runs a two-round light-show puzzle in which one shared three-colour routine is played on two
 * lamp towers. Players cycle the three step colours and flip two call levers, then RUN snapshots
 * those inputs, decides pass or fail at once with simulate, and plays the stored steps back over
 * later server ticks. The pass/fail verdict is applied by judge only after the playback and tail
 * ticks end. All state is static, so one server holds one shared routine and at most one run at a
 * time, and the server tick hook drives both the timed run and the idle loop. Passing round 2
 * stores the routine in world progress, and the towers then loop it whenever no run is active.
 */
package studio.zalvotia.logic;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * C11, PACKAGE A FUNCTION: the light show. Define ONE routine, call it twice.
 *
 * SHOW is a routine of three steps (RED/CYAN/GREEN/OFF). MAIN calls SHOW
 * once per tower through the CALL A and CALL B levers. Editing the SHOW
 * routine changes every call.
 */
public final class MissionC11 {
    private MissionC11() {
    }

    /** A lamp colour: OFF is an unlit redstone lamp. */
    public enum Colour {
        /**
         * Declaration order is load-bearing: next, encode/decode and the chime pitch all use
         * ordinal, so RED=0, CYAN=1, GREEN=2, OFF=3.
         */
        RED("RED"), CYAN("CYAN"), GREEN("GREEN"), OFF("OFF");

        public final String words;

        Colour(String words) {
            this.words = words;
        }

        Colour next() {
            // Wraps by the number of constants, so pressing a step cycles RED, CYAN, GREEN, OFF,
            // then back to RED.
            return values()[(ordinal() + 1) % values().length];
        }
    }

    /** Target show for each round. */
    public static final Colour[][] TARGET = {
            {Colour.RED, Colour.CYAN, Colour.RED},
            {Colour.RED, Colour.CYAN, Colour.GREEN}
    };

    /** RUN timeline: SHOW starts at tick 10, 20 ticks per step, then 30 held. */
    public static final int STEP_TICKS = 20;
    /**
     * Idle-loop period: the loop advances one phase whenever the overworld game time is a multiple
     * of this.
     */
    public static final int LOOP_TICKS = 30;
    /**
     * Ticks held after the last played step before judge runs.
     */
    public static final int TAIL_TICKS = 30;

    /** One step played by MAIN: which tower, which step (1-based), which colour. */
    public record Play(char tower, int step, Colour colour) {
    }

    /** Outcome of a run: whether it passed, the steps played and the explanation. */
    public record Result(boolean pass, List<Play> plays, String why) {
    }

    /**
     * The live routine edited by the STEP stations, shared by every player; reset to all OFF on
     * server stop.
     */
    private static final Colour[] steps = {Colour.OFF, Colour.OFF, Colour.OFF};
    /**
     * Copy of steps taken at RUN, so playback and the board reflect the routine as it was when RUN
     * was pressed.
     */
    private static final Colour[] snapshot = new Colour[3];
    private static List<Play> plays = List.of();
    private static Result result;
    private static int run = -1; // tick within the run; -1 = idle
    private static int loopTick;
    /**
     * Round shown on the board and judged; re-read from the pressing player's progress on each
     * press outside a run and at RUN.
     */
    private static int boardRound = 1;
    /**
     * Lever states captured at RUN, shown on the board instead of live levers while a run is
     * active.
     */
    private static boolean snapA;
    private static boolean snapB;
    /**
     * Set on server start so the first tick after progress loads repaints the board with a stored
     * round.
     */
    private static boolean idlePending;
    /**
     * Set whenever a run ends; the next idle tick keeps retrying paintWorld until the towers are
     * loaded.
     */
    private static boolean repaintPending;
    /**
     * Ensures the round-1 routine is copied back into steps only once per server session.
     */
    private static boolean restored;
    /**
     * Player whose run is active; the run is abandoned if this player is removed or disconnects.
     */
    private static ServerPlayer runner;
    /**
     * Last level seen by press or tick; lever() reports false until one of them has set it.
     */
    private static ServerLevel levelRef;

    public static void register() {
        Holograms.defineFixed("c11_board", City.C11_BOARD, 250, 0xC0101720, 0.85f, City.C11_BOARD_YAW, board(-1, ""));
        Holograms.defineFixed("c11_label_a", City.C11_LABEL_A, 120, 0xA0101720, 1.6f, 0.0f, Fx.text("TOWER A", Fx.CYAN));
        Holograms.defineFixed("c11_label_b", City.C11_LABEL_B, 120, 0xA0101720, 1.6f, 0.0f, Fx.text("TOWER B", Fx.MAGENTA));
        for (var s : List.of(City.C11_STEP1, City.C11_STEP2, City.C11_STEP3,
                City.C11_CALL_A, City.C11_CALL_B, City.C11_RUN)) {
            // Each control label sits half a block in on x, one block up and 1.02 blocks along z
            // from the station position; RUN and the CALL stations get their own text colours.
            Holograms.defineFixed("c11_ctl_" + s.id(),
                    new Vec3(s.pos().getX() + 0.5, s.pos().getY() + 1.0, s.pos().getZ() + 1.02), 110, 0xC0101720, 0.55f, 0.0f,
                    Fx.text(s.label(), s == City.C11_RUN ? Fx.OK
                            : s.label().startsWith("CALL") ? Fx.MAGENTA : Fx.CYAN));
        }
        // Exceptions are caught and the run ended so a failing tick cannot leave the mission stuck
        // in a running state.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
                tick(server);
            } catch (RuntimeException e) {
                ZalvoTia.LOG.error("C11 tick", e);
                endRun();
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> idlePending = true);
    }

    // Whether the finished show is switched on, stored in the world progress.
    static boolean showOn() {
        // False whenever progress is not loaded, so the idle loop and the finished-board view stay
        // off until then.
        return ProgressStore.loaded()
                && PlayerProgress.bool(ProgressStore.world(), "showOn", false);
    }

    // --- pure rule ---------------------------------------------------

    /** Base-4 encode of a 3-step show, for storage. */
    public static int encode(Colour[] show) {
        // Step 1 is the lowest base-4 digit: RED, CYAN, GREEN gives 0 + 4*1 + 16*2 = 36, and codes
        // run 0..63.
        return show[0].ordinal() + 4 * show[1].ordinal() + 16 * show[2].ordinal();
    }

    static Colour[] decode(int code) {
        Colour[] out = new Colour[3];
        for (int i = 0; i < 3; i++) {
            // Reads two bits per step; decode(36) yields 36%4=0 RED, 9%4=1 CYAN, 2%4=2 GREEN.
            // floorMod keeps a negative stored code within 0..3.
            out[i] = Colour.values()[Math.floorMod(code >> (2 * i), 4)];
        }
        return out;
    }

    static Colour[] savedShow() {
        // When nothing is stored, or progress is not loaded, the show falls back to the round-2
        // target.
        return decode(ProgressStore.loaded()
                ? PlayerProgress.num(ProgressStore.world(), "showSteps", encode(TARGET[1]))
                : encode(TARGET[1]));
    }

    /**
     * Plays SHOW on each called tower and checks it against the round's target.
     * Both towers share SHOW, so both show the same steps.
     */
    public static Result simulate(int round, Colour[] colours, boolean callA, boolean callB) {
        char[] towers = {'A', 'B'};
        // round must be 1 or 2; any other value is outside TARGET's bounds.
        Colour[] target = TARGET[round - 1];
        List<Play> plays = new ArrayList<>();
        for (char tw : towers) {
            if (tw == 'A' ? callA : callB) {
                // Plays are listed before any check, so a failed Result still carries what would
                // be played: A's three steps, then B's.
                for (int s = 0; s < 3; s++) plays.add(new Play(tw, s + 1, colours[s]));
            }
        }
        if (!callA && !callB) {
            return new Result(false, plays, "MAIN called nothing, so nothing ran. Turn CALL A and CALL B on.");
        }
        // Tower A is checked first; both towers use the same colours, so a wrong colour is always
        // reported on TOWER A.
        for (char tw : towers) {
            if (!(tw == 'A' ? callA : callB)) {
                return new Result(false, plays,
                        "MAIN never called SHOW for TOWER " + tw + ": turn CALL " + tw + " on.");
            }
            for (int s = 0; s < 3; s++) {
                if (colours[s] != target[s]) {
                    return new Result(false, plays,
                            "TOWER " + tw + ", STEP " + (s + 1) + ". EXPECTED: " + target[s].words
                                    + ". OBSERVED: " + colours[s].words
                                    + ". Change STEP " + (s + 1) + " of SHOW: both towers use it.");
                }
            }
        }
        return new Result(true, plays,
                "Both towers showed " + target[0].words + ", " + target[1].words + ", " + target[2].words + ".");
    }

    /** Counts every step/call combination that passes the given round. */
    public static int countPassing(int round) {
        int passes = 0;
        // Tries all 64 routines with all 4 lever masks (bit 0 = CALL A, bit 1 = CALL B), 256 cases
        // in all; by simulate's rules only mask 3 with the exact target passes, so each round
        // yields 1.
        for (int code = 0; code < 4 * 4 * 4; code++) {
            Colour[] c = decode(code);
            for (int mask = 0; mask < 4; mask++) {
                if (simulate(round, c, (mask & 1) != 0, (mask & 2) != 0).pass()) passes++;
            }
        }
        return passes;
    }

    // --- board -------------------------------------------------------

    private static Component board(int step, String status) {
        var out = Fx.text("C11  PACKAGE A FUNCTION: the band's light show\n", Fx.CYAN);
        // Once the show is saved and no run is active, the board shows only the stored routine and
        // skips the goal and controls.
        if (showOn() && run < 0) {
            Colour[] saved = savedShow();
            return out.append(Fx.text("SHOW IS ON: the towers play your routine\n", Fx.OK))
                    .append(Fx.text("ROUTINE SHOW: " + saved[0].words + ", " + saved[1].words + ", "
                            + saved[2].words + "\nMAIN: CALL SHOW on TOWER A, then on TOWER B", Fx.PALE));
        }
        Colour[] target = TARGET[boardRound - 1];
        out.append(Fx.text((boardRound == 2 ? "ROUND 2, new ending: " : "GOAL: ")
                + target[0].words + ", " + target[1].words + ", " + target[2].words
                + " on both towers\n", Fx.AMBER));
        // While a run is active, the board shows the RUN snapshot rather than live edits; when
        // idle it reads the live steps and levers.
        Colour[] shown = run >= 0 ? snapshot : steps;
        boolean a = run >= 0 ? snapA : lever(City.C11_CALL_A);
        boolean b = run >= 0 ? snapB : lever(City.C11_CALL_B);
        out.append(Fx.text("1  Set the SHOW routine with STEP 1-3 (written once)\n", Fx.PALE))
                .append(Fx.text("2  Turn CALL A and CALL B to ON (each CALL plays SHOW)\n", Fx.PALE))
                .append(Fx.text("3  Press RUN\n", Fx.PALE))
                .append(Fx.text("SHOW: " + shown[0].words + " > " + shown[1].words + " > " + shown[2].words
                                + "   A: " + (a ? "ON" : "OFF") + "   B: " + (b ? "ON" : "OFF") + "\n",
                        step >= 0 ? Fx.AMBER : Fx.CYAN));
        // Side effect: every board repaint also rewrites the six control labels.
        controls(shown, a, b);
        // The status colour is chosen by its prefix: RUNNING, ROUND 1 PASSED, the empty default,
        // and anything else such as a failure reason.
        return out.append(Fx.text(status.isEmpty() ? "Set the steps and the calls, then RUN." : status,
                status.startsWith("RUNNING") ? Fx.AMBER : status.startsWith("ROUND 1 PASSED") ? Fx.OK
                        : status.isEmpty() ? Fx.PALE : Fx.WARN));
    }

    private static void controls(Colour[] shown, boolean a, boolean b) {
        for (int i = 0; i < 3; i++) {
            Holograms.set("c11_ctl_" + City.C11_STEPS.get(i).id(),
                    Fx.text("STEP " + (i + 1) + ": " + shown[i].words, Fx.CYAN));
        }
        Holograms.set("c11_ctl_" + City.C11_CALL_A.id(),
                Fx.text("CALL A: " + (a ? "ON" : "OFF"), a ? Fx.OK : 0x8899AA));
        Holograms.set("c11_ctl_" + City.C11_CALL_B.id(),
                Fx.text("CALL B: " + (b ? "ON" : "OFF"), b ? Fx.OK : 0x8899AA));
    }

    private static boolean lever(City.Station station) {
        // Live lever reading; false before any press or tick has supplied a level.
        return levelRef != null && CityState.leverOn(levelRef, station.pos());
    }

    // --- input -------------------------------------------------------

    public static void press(ServerPlayer player, City.Station station, ServerLevel level) {
        // Kept even when the mission is unavailable so later board repaints can read the levers.
        levelRef = level;
        if (!Missions.available(player, Missions.C11)) {
            return;
        }
        PlayerProgress prog = ProgressStore.player(player.getUUID());
        prog.setActive("C11");
        // Must precede the round read; on a fresh session in round 2, it brings back the routine
        // that passed round 1.
        restore(prog);
        // Edits are refused during a run; the snapshot and the runner's round are already taken,
        // and the board would otherwise mix live and run state.
        if (busy()) {
            Fx.bar(player, "The show is running: watch the towers. You can change the steps when it ends.",
                    Fx.AMBER);
            return;
        }
        // Re-read the round from the player's progress.
        boardRound = round(prog);
        if (prog.completed("C11") || showOn()) {
            Fx.bar(player, "The towers already play your show: you finished Package a Function.", Fx.OK);
            return;
        }
        int sIdx = City.C11_STEPS.indexOf(station);
        if (sIdx >= 0) {
            // Station order in C11_STEPS gives the step index, so the n-th station edits SHOW step
            // n.
            steps[sIdx] = steps[sIdx].next();
            Fx.click(player, station.pos());
            Fx.bar(player, "SHOW, STEP " + (sIdx + 1) + " is now " + steps[sIdx].words
                    + ". Both towers use this routine.", Fx.CYAN);
        } else if (station == City.C11_CALL_A || station == City.C11_CALL_B) {
            char tw = station == City.C11_CALL_A ? 'A' : 'B';
            // The lever is toggled by the world itself; this only reports its current position.
            Fx.bar(player, "MAIN line " + (tw == 'A' ? 1 : 2) + ": CALL SHOW on TOWER " + tw + " is "
                    + (CityState.leverOn(level, station.pos()) ? "ON" : "off") + ".", Fx.CYAN);
        } else if (station == City.C11_RUN) {
            start(player, level);
            // start repaints the board itself, so the idle repaint below is skipped.
            return;
        }
        Holograms.set("c11_board", board(-1, ""));
    }

    /** The round stored in the player's progress, clamped to 1..2. */
    static int round(PlayerProgress prog) {
        // Clamps the stored value: 0 becomes 1 and 5 becomes 2.
        return Math.max(1, Math.min(2, prog.missionNum("C11", "round", 1)));
    }

    private static void restore(PlayerProgress prog) {
        if (restored || round(prog) != 2) {
            return;
        }
        // Falls back to the round-1 target if no routine was saved when round 1 passed.
        Colour[] r1 = decode(prog.missionNum("C11", "round1Steps", encode(TARGET[0])));
        System.arraycopy(r1, 0, steps, 0, 3);
        restored = true;
    }

    // --- RUN ----------------------------------------------------------

    private static void start(ServerPlayer player, ServerLevel level) {
        PlayerProgress prog = ProgressStore.player(player.getUUID());
        // Refuses to start until every tower block is loaded, since playback writes those blocks.
        if (!loaded(level)) {
            Fx.bar(player, "The stage and its towers are still loading. Try again in a moment.", Fx.AMBER);
            return;
        }
        System.arraycopy(steps, 0, snapshot, 0, 3);
        snapA = CityState.leverOn(level, City.C11_CALL_A.pos());
        snapB = CityState.leverOn(level, City.C11_CALL_B.pos());
        boardRound = round(prog);
        // The verdict is fixed here from the snapshot; the ticks that follow only animate plays
        // and then apply this result.
        result = simulate(boardRound, snapshot, snapA, snapB);
        plays = result.plays();
        run = 0;
        runner = player;
        prog.addAttempt("C11");
        Missions.Running.begin("C11");
        // Both towers are cleared first so the run starts dark, whatever the idle loop left on
        // them.
        paintTower(level, City.C11_TOWER_A, Colour.OFF);
        paintTower(level, City.C11_TOWER_B, Colour.OFF);
        Holograms.set("c11_board", board(-1, "RUNNING MAIN: watch the towers"));
        Fx.click(player, City.C11_RUN.pos());
        Fx.bar(player, plays.isEmpty()
                        ? "RUN: MAIN has no CALL switched on."
                        : "RUN: MAIN calls SHOW " + (snapA && snapB ? "twice" : "once") + ". Watch the towers.",
                Fx.AMBER);
    }

    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        levelRef = level;
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // Uses only the first online player's round; with nobody online boardRound keeps
                // its value.
                boardRound = round(ProgressStore.player(p.getUUID()));
                break;
            }
            Holograms.set("c11_board", board(-1, ""));
        }
        if (run < 0) {
            // A pending repaint takes priority over the idle loop, and it stays pending until
            // paintWorld succeeds.
            if (repaintPending && CityState.c11BoothWorld() && paintWorld(level)) {
                repaintPending = false;
            } else if (showOn() && CityState.c11BoothWorld() && level.getGameTime() % LOOP_TICKS == 0
                    && loaded(level)) {
                loop(level);
            }
            return;
        }
        ServerPlayer player = runner;
        // A run whose runner left or whose towers unloaded is ended without a verdict.
        if (player == null || player.isRemoved() || player.hasDisconnected() || !loaded(level)) {
            endRun();
            return;
        }
        // Incremented before use, so the first step plays at run 10. With both calls: steps at 10,
        // 30, ..., 110, and judge at 10 + 6*20 + 30 = 160.
        run++;
        // The first step plays at tick 10, then one step every STEP_TICKS.
        int play = (run - 10) / STEP_TICKS;
        if (run >= 10 && (run - 10) % STEP_TICKS == 0 && play < plays.size()) {
            Play p = plays.get(play);
            paintTower(level, p.tower() == 'A' ? City.C11_TOWER_A : City.C11_TOWER_B, p.colour());
            // The first step of the second tower's SHOW turns the other tower off, so only one
            // tower is lit at a time.
            if (p.step() == 1 && play > 0) {
                paintTower(level, p.tower() == 'A' ? City.C11_TOWER_B : City.C11_TOWER_A, Colour.OFF);
            }
            // Pitch follows the colour: RED 0.8, CYAN 1.0, GREEN 1.2, OFF a fixed 0.5.
            level.playSound(null, City.C11_RUN.pos(), SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS,
                    0.6f, p.colour() == Colour.OFF ? 0.5f : 0.8f + 0.2f * p.colour().ordinal());
            Holograms.set("c11_board", board(play,
                    "RUNNING: CALL SHOW on TOWER " + p.tower() + ", step " + p.step()));
        }
        // With no calls, plays is empty, so judge runs at tick 40 after the tail alone.
        if (run >= 10 + plays.size() * STEP_TICKS + TAIL_TICKS) {
            judge(level, player);
        }
    }

    private static void judge(ServerLevel level, ServerPlayer player) {
        PlayerProgress prog = ProgressStore.player(player.getUUID());
        Result r = result;
        int round = boardRound;
        // endRun sets run to -1 before any repaint, so the boards below render in the idle layout.
        endRun();
        if (!r.pass()) {
            prog.setTrace("C11", "Round " + round + ": " + r.why());
            Holograms.set("c11_board", board(-1, r.why()));
            Fx.bad(player, City.C11_RUN.pos());
            Fx.tag(player, "C11", r.why(), Fx.WARN);
            CyberNetwork.push(player);
            return;
        }
        if (round == 1) {
            prog.setMissionNum("C11", "round", 2);
            // The passing routine is stored so restore can reload it in round 2 after a server
            // restart.
            prog.setMissionNum("C11", "round1Steps", encode(snapshot));
            prog.setTrace("C11", "Round 1 passed: " + r.why()
                    + " Now the band wants RED, CYAN, GREEN: change SHOW in one place, then RUN.");
            boardRound = 2;
            Holograms.set("c11_board", board(-1,
                    "ROUND 1 PASSED. New goal: change SHOW in one place, then RUN."));
            Fx.good(player, City.C11_RUN.pos());
            Fx.tag(player, "C11 ROUND 1 PASSED",
                    "Both towers ran the same SHOW. Now the band wants a new ending: RED, CYAN, GREEN. Change SHOW in one place and RUN again.",
                    Fx.OK);
            CyberNetwork.push(player);
            return;
        }
        // Completion, world storage and the reward happen only the first time this player passes
        // round 2.
        if (!prog.completed("C11")) {
            prog.complete("C11");
            prog.setTrace("C11", "Round 2: " + r.why()
                    + " You changed 1 step of SHOW and both towers changed. Without SHOW you would"
                    + " change 2 steps, one for each tower.");
            // These world flags turn on the idle loop for everyone and fix the routine it plays.
            ProgressStore.world().addProperty("showOn", true);
            ProgressStore.world().addProperty("showSteps", encode(snapshot));
            ProgressStore.markDirty();
            // Both the module unlock and the reward message depend on grant returning true.
            if (prog.grant("c11_complete")) {
                prog.unlockModule("lamp_chain");
                Reward.mission(player, Missions.C11,
                        "Write it once, use it twice: that is a FUNCTION. One change to SHOW changed both towers.",
                        "Lamp Chain module (M > BUILD): a sequence, built once, placed many times, like a routine",
                        City.C11_RUN.pos());
            }
        }
        Holograms.set("c11_board", board(-1, ""));
        CyberNetwork.push(player);
    }

    // --- idle show ---------------------------------------------------

    private static void loop(ServerLevel level) {
        Colour[] show = savedShow();
        // Six phases: 0..2 play steps 1..3 on tower A with B off, and 3..5 play them on tower B
        // with A off.
        int cycle = Math.floorMod(loopTick++, 6);
        paintTower(level, City.C11_TOWER_A, cycle < 3 ? show[cycle] : Colour.OFF);
        paintTower(level, City.C11_TOWER_B, cycle >= 3 ? show[cycle - 3] : Colour.OFF);
    }

    /**
     * OFF uses a plain redstone lamp block; the other colours come from CyberBlocks.
     */
    static BlockState cell(Colour colour) {
        return switch (colour) {
            case RED -> CyberBlocks.state(BlockSpec.SIGNAL_RED);
            case CYAN -> CyberBlocks.state(BlockSpec.NEON_CYAN);
            case GREEN -> CyberBlocks.state(BlockSpec.SIGNAL_GREEN);
            case OFF -> Blocks.REDSTONE_LAMP.defaultBlockState();
        };
    }

    private static void paintTower(ServerLevel level, List<BlockPos> tower, Colour colour) {
        BlockState want = cell(colour);
        for (BlockPos pos : tower) {
            // Writes only blocks that differ, so repeated idle painting leaves unchanged blocks
            // alone; flag 2 sends the change to clients.
            if (!level.getBlockState(pos).equals(want)) {
                level.setBlock(pos, want, Block.UPDATE_CLIENTS);
            }
        }
    }

    static boolean loaded(ServerLevel level) {
        return Fx.allLoaded(level, City.C11_TOWER_A) && Fx.allLoaded(level, City.C11_TOWER_B);
    }

    /** Paints the idle state on the towers. Returns false while a run is busy or the stage is not loaded. */
    public static boolean paintWorld(ServerLevel level) {
        // A false return keeps repaintPending set in tick, so it is tried again on later ticks.
        if (busy() || !loaded(level)) {
            return false;
        }
        if (!showOn()) {
            paintTower(level, City.C11_TOWER_A, Colour.OFF);
            paintTower(level, City.C11_TOWER_B, Colour.OFF);
        } else {
            // One loop phase also advances loopTick, so the idle show picks up from where it
            // stopped.
            loop(level);
        }
        Holograms.set("c11_board", board(-1, ""));
        return true;
    }

    private static void endRun() {
        run = -1;
        runner = null;
        // The towers still show the run's last colours; this flag makes the next idle tick restore
        // the idle look.
        repaintPending = true;
        Missions.Running.end("C11");
    }

    /**
     * Runs on server stop, so the next start begins at round 1 with an all-OFF routine until a
     * press restores progress.
     */
    public static void reset() {
        run = -1;
        runner = null;
        result = null;
        plays = List.of();
        repaintPending = false;
        restored = false;
        boardRound = 1;
        loopTick = 0;
        levelRef = null;
        for (int i = 0; i < 3; i++) {
            steps[i] = Colour.OFF;
        }
        Missions.Running.end("C11");
    }

    // --- state queries ---

    public static boolean busy() {
        return run >= 0;
    }

    public static Colour[] steps() {
        // Returns a copy, so callers cannot edit the shared routine.
        return steps.clone();
    }

    public static boolean towerShows(ServerLevel level, boolean towerA, Colour colour) {
        List<BlockPos> tower = towerA ? City.C11_TOWER_A : City.C11_TOWER_B;
        // Checks only the first block of the tower, on the assumption that paintTower keeps the
        // whole tower one colour.
        return level.getBlockState(tower.get(0)).equals(cell(colour));
    }
}
