/*
 * Runs a lantern-lighting loop puzzle on a fixed wall of 12 lantern blocks in the overworld. Desk
 * stations change two settings, then RUN starts a run that the server tick handler advances once
 * every 20 ticks, lighting the next lanterns each cycle. A cycle that would pass lantern 12 fails
 * the run, as does a run that ends short. A run that ends at exactly 12 completes the mission and
 * sets the shared world flag cinemaOn, which blanks the screen, refuses new runs and repaints the
 * wall and screen. All run state is static, so only one run exists across all players, and nothing
 * of it is saved.
 */
package studio.zalvotia.logic;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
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
 * C04, Lantern Loop: the program repeats {@code REPEAT} cycles, one per
 * second, and each cycle lights the next {@code EACH} lanterns. The loop
 * must end with exactly 12 lanterns lit; a cycle that would go past the
 * last lantern stops the run.
 */
public final class MissionC04 {
    /**
     * Each press of a setting station moves it one step, so each ranges 1 to 4 and repeat 1 to 6;
     * up to 24 lanterns can be asked for, so overflow is reachable.
     */
    public static final int LANTERNS = 12;
    public static final int MAX_REPEAT = 6;
    public static final int MAX_EACH = 4;

    /**
     * Shared by every player, and set back to 1 by reset when the server stops.
     */
    private static int each = 1;
    private static int repeat = 1;
    // Cycles completed in the current run; -1 when idle. Not saved.
    private static int cycle = -1;
    /**
     * Ticks counted since the last cycle; a cycle runs when it reaches 20.
     */
    private static int timer;
    /**
     * Count of lit lanterns, filled from the first one in order, so it is also the 0-based index
     * of the next lantern to light.
     */
    private static int lit;
    /**
     * Player the current run belongs to; null when idle.
     */
    private static ServerPlayer runner;
    // Set on server start: the screen is redrawn on the first tick once
    // progress is loaded.
    private static boolean idlePending;

    private MissionC04() {}

    public static void register() {
        Holograms.defineFixed("c04_screen", new Vec3(-102.0, 66.9, -49.85), 200, 0, 2.3F, 0.0F,
            screen("", Fx.PALE));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // A runtime error is logged and the run is ended, so the server tick goes on and a
            // broken run does not throw again every tick.
            try { tick(server); } catch (RuntimeException e) { ZalvoTia.LOG.error("C04 tick", e); abort(); }
        });

        // Wipes the settings and any run, so the next server start begins idle with REPEAT 1 and
        // EACH 1.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> idlePending = true);
    }

    private static Component screen(String result, int resultColor) {
        // While the film is showing the screen stays blank.
        if (cinemaOn()) return Fx.text("", Fx.PALE);
        return Fx.text("C04  LANTERN LOOP\n", Fx.CYAN)
            .append(Fx.text("Light exactly 12 lanterns.\n", Fx.PALE))
            .append(Fx.text("REPEAT " + repeat + (repeat == 1 ? " TIME:\n" : " TIMES:\n"), Fx.AMBER))
            .append(Fx.text("  LIGHT THE NEXT " + each + (each == 1 ? " LANTERN" : " LANTERNS") + "\n", Fx.AMBER))
            // Without a status line, show the product and the lit count.
            .append(Fx.text(result.isEmpty()
                ? repeat + " x " + each + " = " + (repeat * each) + ".   Lit: " + lit + " / " + LANTERNS
                : result, resultColor));
    }

    static boolean cinemaOn() {
        // False until progress is loaded, so an early redraw shows the program text, not a blank
        // screen.
        return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "cinemaOn", false);
    }

    public static void press(ServerPlayer player, City.Station station) {
        if (!Missions.available(player, Missions.C04)) {
            return;
        }
        // Set before the STOP check, so any press on this desk, STOP included, makes C04 the
        // active mission.
        ProgressStore.player(player.getUUID()).setActive("C04");
        // STOP is handled before the busy check so it still works while a run is going.
        if (station == City.C04_STOP) {
            stop(player);
            return;
        }
        if (busy()) {
            Fx.bar(player, "The loop is running. Press STOP to stop it.", Fx.AMBER);
            return;
        }
        if (station == City.C04_RUN) {
            start(player);
            return;
        } else if (station == City.C04_EACH) {
            // Wraps around: 3 % 4 + 1 = 4, then 4 % 4 + 1 = 1.
            each = each % MAX_EACH + 1;
            Fx.bar(player, "Each time round the loop: light the next " + each + (each == 1 ? " lantern." : " lanterns."),
                Fx.CYAN);
        } else if (station == City.C04_REPEAT) {
            // Same wrap for repeat: 6 % 6 + 1 = 1.
            repeat = repeat % MAX_REPEAT + 1;
            Fx.bar(player, "REPEAT " + repeat + (repeat == 1 ? " time" : " times")
                + (repeat == MAX_REPEAT ? " (6 is the most this desk allows)." : "."), Fx.CYAN);
        } else {
            // Any other station: no redraw and no click sound.
            return;
        }
        Holograms.set("c04_screen", screen("", Fx.PALE));
        Fx.click(player, station.pos());
    }

    private static void start(ServerPlayer player) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        if (progress.completed("C04") || cinemaOn()) {
            Fx.tag(player, "C04",
                "The film is already showing: you finished the Lantern Loop. Next: press M for your objective.",
                Fx.OK);
            return;
        }
        ServerLevel level = player.level();
        // Returns without a message and without counting an attempt when the wall is not loaded.
        if (!loaded(level)) {
            return;
        }
        // A fresh run always starts the wall from dark.
        for (int i = 0; i < LANTERNS; i++) {
            setLantern(level, i, false);
        }
        lit = 0;
        // cycle 0 makes busy() true; timer 0 puts the first cycle 20 ticks after RUN.
        cycle = 0;
        timer = 0;
        runner = player;
        progress.addAttempt("C04");
        Missions.Running.begin("C04");
        Holograms.set("c04_screen", screen("RUNNING...", Fx.AMBER));
        Fx.click(player, City.C04_RUN.pos());
        Fx.bar(player, "RUN: REPEAT " + repeat + " TIMES: LIGHT THE NEXT " + each + ". One cycle per second.", Fx.AMBER);
    }

    // While a run is going, STOP ends it and leaves the lit lanterns as they
    // are. Otherwise it clears the wall, unless the film is showing.
    private static void stop(ServerPlayer player) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        Fx.click(player, City.C04_STOP.pos());
        if (busy()) {
            // cycle holds the count of cycles finished, for example 2 of 4 with EACH 3 gives 6
            // lanterns lit.
            String trace = "Stopped with STOP after " + cycle + " of " + repeat + " cycles: "
                + lit + " of " + LANTERNS + " lanterns lit.";
            progress.setTrace("C04", trace);
            Fx.bar(player, trace, Fx.AMBER);
            Holograms.set("c04_screen", screen("STOPPED: " + lit + " / " + LANTERNS + " lit", Fx.AMBER));
            abort();
        } else if (progress.completed("C04") || cinemaOn()) {
            Fx.bar(player, "Nothing to stop: the film is showing.", Fx.PALE);
        } else {
            ServerLevel level = player.level();
            if (!loaded(level)) {
                return;
            }
            // Only reached when idle and the film is off, so a finished wall is never cleared
            // here.
            for (int i = 0; i < LANTERNS; i++) {
                setLantern(level, i, false);
            }
            lit = 0;
            Holograms.set("c04_screen", screen("", Fx.PALE));
            Fx.bar(player, "Lantern wall cleared. The program is unchanged.", Fx.PALE);
        }
    }

    private static void tick(MinecraftServer server) {
        // Waits until progress is loaded so cinemaOn reads the saved flag before the screen is
        // drawn.
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            Holograms.set("c04_screen", screen("", Fx.PALE));
        }
        if (cycle < 0) {
            return;
        }
        // Pre-increment: the counter reaches 20 on the 20th tick, then restarts from 0.
        if (++timer < 20) {
            return;
        }
        timer = 0;
        step(server.overworld());
    }

    /** Would {@code each} more lanterns overflow a wall holding {@code current}? */
    static boolean overflows(int current, int each) {
        // For example 10 + 3 = 13 overflows, while 8 + 4 = 12 fits.
        return current + each > LANTERNS;
    }

    private static void step(ServerLevel level) {
        ServerPlayer player = runner;
        if (player == null || player.isRemoved() || player.hasDisconnected() || !loaded(level)) {
            // Runner gone or wall unloaded: the loop stops and the lit
            // lanterns stay as they are.
            abort();
            return;
        }
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        // Lantern numbers here are 1-based: with lit 4 and each 4, this cycle lights lanterns 5 to
        // 8.
        int cycleNo = cycle + 1;
        int firstLantern = lit + 1;
        int lastLantern = lit + each;
        // Check for overflow before lighting anything.
        if (overflows(lit, each)) {
            fail(player, progress, "Cycle " + cycleNo + " tried to light lantern"
                + (firstLantern == lastLantern ? " " + firstLantern : "s " + firstLantern + " to " + lastLantern)
                + ", but the wall has only " + LANTERNS + ". The loop ran too many times.", cycleNo);
            return;
        }
        for (int lantern = firstLantern; lantern <= lastLantern; lantern++) {
            // setLantern takes a 0-based index, hence the minus one.
            setLantern(level, lantern - 1, true);
        }
        lit = lastLantern;
        cycle = cycleNo;
        Holograms.set("c04_screen", screen("CYCLE " + cycleNo + " / " + repeat + ":  " + lit + " lit", Fx.OK));
        // Higher note with each cycle.
        Fx.sound(player, City.C04_LANTERNS.get(lastLantern - 1), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 0.7f + cycleNo * 0.12f);
        // More cycles remain, so the run waits for the next 20 ticks.
        if (cycle < repeat) {
            return;
        }
        // After all cycles lit equals repeat times each; 2 x 4 = 8 falls short and fails.
        if (lit < LANTERNS) {
            fail(player, progress, "The loop ended after " + repeat + (repeat == 1 ? " cycle: " : " cycles: ")
                + lit + " of " + LANTERNS + " lanterns lit. It needs more cycles or more lanterns each time.", cycleNo);
            return;
        }
        // Only 3 x 4, 4 x 3 and 6 x 2 reach this line, since 12 x 1 needs more than 6 repeats.
        succeed(level, player, progress);
    }

    private static void fail(ServerPlayer player, PlayerProgress progress, String trace, int cycleNo) {
        progress.setTrace("C04", trace);
        // Shows the lit count before abort, which leaves lit and the lantern blocks untouched.
        Holograms.set("c04_screen", screen("STOPPED, CYCLE " + cycleNo + ": " + lit + " lit", Fx.WARN));
        Fx.tag(player, "C04", trace + " Change REPEAT or LANTERNS EACH TIME and RUN again.", Fx.WARN);
        Fx.bad(player, City.C04_RUN.pos());
        abort();
        CyberNetwork.push(player);
    }

    private static void succeed(ServerLevel level, ServerPlayer player, PlayerProgress progress) {
        String trace = "REPEAT " + repeat + " TIMES: LIGHT THE NEXT " + each;
        // The run ends before the completion check, so it cannot grant twice.
        abort();
        if (progress.completed("C04")) {
            return;
        }
        progress.complete("C04");
        progress.setTrace("C04", trace + " lit all " + LANTERNS + " lanterns and stopped by itself.");
        // The flag is stored on the world, so the film then shows for every player.
        ProgressStore.world().addProperty("cinemaOn", true);
        ProgressStore.markDirty();
        // Runs after abort, since paintWorld does nothing while busy(); with the flag set it
        // lights all 12 lanterns.
        paintWorld(level);
        // The reward text and the module unlock follow only when grant returns true.
        if (progress.grant("c04_complete")) {
            Reward.mission(player, Missions.C04,
                "Repeat a step a set number of times: that is a LOOP.",
                "Lantern Row module (M > BUILD)", City.C04_RUN.pos());
            Fx.tag(player, "YOU WON",
                "LANTERN ROW for your plot (M, then BUILD). "
                + "NEXT: Robot Works, right next door. Follow the top bar.", Fx.CYAN);
            progress.unlockModule("lantern_row");
        }
        CyberNetwork.push(player);
    }

    /** Are the lanterns and both corners of the screen loaded? */
    static boolean loaded(ServerLevel level) {
        // Only the two corner blocks of the screen box are checked, along with every lantern.
        City.Box s = City.C04_SCREEN;
        return Fx.allLoaded(level, City.C04_LANTERNS)
            && Fx.allLoaded(level, List.of(
                new BlockPos(s.x0(), s.y0(), s.z0()), new BlockPos(s.x1(), s.y1(), s.z1())));
    }

    /**
     * Paints the lantern wall and screen for the current film state: lit wall
     * and patterned screens while the film shows, dark otherwise. Returns false
     * if a run is going or the area is not loaded.
     */
    public static boolean paintWorld(ServerLevel level) {
        if (busy() || !loaded(level)) {
            return false;
        }
        boolean cinemaOn = cinemaOn();
        for (int i = 0; i < LANTERNS; i++) {
            setLantern(level, i, cinemaOn);
        }
        // lit is reset only when the wall is painted dark; with the film on it keeps its last
        // value.
        if (!cinemaOn) {
            lit = 0;
        }
        City.Box s = City.C04_SCREEN;
        // The film pattern cycles these four kinds in diagonal bands of 3 by 3 tiles: at offset x
        // 4, y 1 the index is 1 + 0 = 1, giving SCREEN_MAP.
        BlockSpec[] glass = {BlockSpec.SCREEN_GLOBE, BlockSpec.SCREEN_MAP, BlockSpec.SCREEN_GRAPH, BlockSpec.SCREEN_GRID};
        for (int x = s.x0(); x <= s.x1(); x++) {
            for (int y = s.y0(); y <= s.y1(); y++) {
                BlockState look = cinemaOn
                    ? CyberBlocks.state(glass[Math.floorMod((x - s.x0()) / 3 + (y - s.y0()) / 3, glass.length)])
                        .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH)
                    : CyberBlocks.state(BlockSpec.SIGN_BACKING);
                // The screen is a flat panel in the plane z0, with its film blocks facing south.
                BlockPos pos = new BlockPos(x, y, s.z0());
                // Setting only changed blocks avoids sending block updates for blocks already
                // right.
                if (!level.getBlockState(pos).equals(look)) {
                    level.setBlock(pos, look, Block.UPDATE_CLIENTS);
                }
            }
        }
        Holograms.set("c04_screen", screen("", Fx.PALE));
        return true;
    }

    /**
     * index runs 0 to 11 and picks the lantern position from City.C04_LANTERNS.
     */
    private static void setLantern(ServerLevel level, int index, boolean on) {
        BlockPos pos = City.C04_LANTERNS.get(index);
        BlockState look = CyberBlocks.state(on ? BlockSpec.NEON_AMBER : BlockSpec.SIGN_BACKING);
        if (!level.getBlockState(pos).equals(look)) {
            level.setBlock(pos, look, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Runs the loop without the world: returns the cycle that overflows the
     * wall, 0 if the loop lights exactly 12 lanterns, otherwise {@code cycles}.
     */
    public static int simulate(int each, int cycles) {
        // For example each 4 over 4 cycles returns 4, as lantern 13 is reached on cycle 4; each 2
        // over 6 returns 0; each 1 over 6 returns 6.
        int lit = 0;
        for (int i = 1; i <= cycles; i++) {
            if (overflows(lit, each)) {
                return i; // the cycle that ran out of wall
            }
            lit += each;
        }
        return lit == LANTERNS ? 0 : cycles;
    }

    private static void abort() {
        // Ends the run but leaves lit and the blocks as they are; callers that want a dark wall
        // clear it themselves.
        cycle = -1;
        runner = null;
        Missions.Running.end("C04");
    }

    public static void reset() {
        // Resets the counters and settings only; no blocks are changed.
        each = 1;
        repeat = 1;
        lit = 0;
        cycle = -1;
        runner = null;
        Missions.Running.end("C04");
    }

    public static boolean busy() {
        // cycle is -1 when idle and 0 or more during a run.
        return cycle >= 0;
    }

    public static int each() {
        return each;
    }

    public static int repeat() {
        return repeat;
    }
}
