/*
 * Runs the C10 power-budget mission on the server. Players set five levers and press a switch, and
 * the chosen loads are then replayed one every STEP_TICKS ticks on the stage blocks and a meter
 * before a verdict is given. press routes station clicks. start snapshots the levers into mask,
 * fixes the verdict up front with simulate and sets run to 0. tick then advances the replay, trips
 * the breaker once the shown total passes SUPPLY, and calls judge when the show has played. Static
 * fields hold all run state. After a pass, the stored festival flag and loads drive idle painting
 * and the stage phrase.
 */
package studio.zalvotia.logic;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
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
 * C10 "Garden Budget". The player sets five levers, one per load, and switches on: the
 * loads come on one by one and a power meter of 12 cells fills. More than 12 units trips
 * the breaker and everything goes dark. Acceptance lives in {@link #simulate}: both musts,
 * at most 12 units, and at least one nice-to-have.
 */
public final class MissionC10 {
    /**
     * No instances: every field and method is static, so one run is shared by the whole server.
     */
    private MissionC10() {}

    /** The supply is 12 units: the solar battery (8) and the wind turbine (4). */
    public static final int SUPPLY = 12;

    /** One load comes on every so many ticks. */
    public static final int STEP_TICKS = 8;

    public static final int SHOW_TICKS = 60;

    /** Ticks between two stage phrases. */
    public static final int PHRASE_GAP = 600;

    /** The five loads, in lever order. The ordinal is the bit in the lever/festival bitmask. */
    public enum Load {
        /**
         * Units add up to 17 in all. The two musts take 8, which leaves 4 free, so exactly one
         * nice-to-have fits beside them: FOUNTAIN 3, LIGHTS 2 or LASER 4. Any two of them go over,
         * for example 8 + 3 + 2 = 13.
         */
        SCREENS("STAGE SCREENS", 5, true),
        SOUND("STAGE SOUND", 3, true),
        FOUNTAIN("FOUNTAIN", 3, false),
        LIGHTS("FESTIVAL LIGHTS", 2, false),
        LASER("LASER BEAMS", 4, false);

        /**
         * Name shown on the action bar when the lever is checked and joined with " + " in the
         * judge trace.
         */
        public final String words;
        /**
         * Cost counted by total and lit on the meter, one cell per unit.
         */
        public final int units;
        /**
         * simulate rejects a mask that lacks any load marked true here. The others count as the
         * show.
         */
        public final boolean must;

        Load(String words, int units, boolean must) {
            this.words = words;
            this.units = units;
            this.must = must;
        }
    }

    /** What {@link #simulate} decides about a set of loads; the result carries the reason. */
    public enum Verdict {OK, OVERLOAD, MISSING, NO_SHOW}

    /**
     * total is the unit sum of the whole mask asked for, not only what was lit before a trip. why
     * is the player-facing sentence reused for the trace, the card and the tag.
     */
    public record Result(Verdict verdict, int total, String why) {}

    // Run state. Written by the server thread only.
    /** Ticks since SWITCH ON, -1 when no run is going. */
    private static int run = -1;
    /**
     * Lever bitmask snapshot taken at SWITCH ON. Later lever changes do not affect the run in
     * progress.
     */
    private static int mask;
    /**
     * Loads lit so far in the replay, always a prefix (in Load order) of the set bits of mask.
     */
    private static int shownMask;
    /** The tick the breaker tripped, -1 if it has not. */
    private static int trippedAt;
    /**
     * Verdict for mask, computed once in start so the replay and judge agree. Null after reset.
     */
    private static Result result;

    // The stage phrase.
    private static int phraseCooldown;
    /**
     * -1 when no phrase is playing, otherwise the tick within the current 48-tick phrase.
     */
    private static int phraseStep = -1;

    /** Who threw the switch; the run ends if they leave. */
    private static ServerPlayer runner;

    /** Startup paint and repaint are deferred to a later tick. */
    private static boolean idlePending;
    /**
     * Set by endRun. Stays set until paintWorld succeeds on a later tick.
     */
    private static boolean repaintPending;

    /**
     * Must be called once at startup. Defines the two fixed holograms and hooks the tick and the
     * lifecycle events.
     */
    public static void register() {
        // Starts with an empty-status card. The SERVER_STARTED hook repaints it once progress is
        // loaded, because card reads the festival state.
        Holograms.defineFixed("c10_card", City.C10_BOARD, 300, 0xC0101720, 0.9f, City.C10_BOARD_YAW,
                card(""));
        Holograms.defineFixed("c10_meter_label", new Vec3(132.0, 68.15, -164.55), 320,
                0xC0101720, 0.75f, 0f,
                Fx.text("POWER METER: ", Fx.CYAN)
                        .append(Fx.text("12 cells = the 12 units of supply. Lit = in use.", Fx.PALE)));

        // Any runtime failure inside tick is logged and the run is ended. Otherwise run would stay
        // at or above 0, busy would stay true and the switch would refuse forever.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
                tick(server);
            } catch (RuntimeException exception) {
                ZalvoTia.LOG.error("C10 tick", exception);
                endRun();
            }
        });
        // Static state would otherwise carry over into the next server started in the same
        // process.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        ServerLifecycleEvents.SERVER_STARTED.register(server -> idlePending = true);
    }

    /** Whether the festival was switched on in this world. */
    static boolean festivalOn() {
        // False before the progress store has loaded, so callers treat an unloaded world as
        // "festival off".
        return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "festivalOn", false);
    }

    /** The festival's loads as a bitmask (stored next to the flag). */
    static int festivalLoads() {
        // Returns 0 when progress is not loaded, which paints and sounds as nothing switched on.
        return ProgressStore.loaded() ? PlayerProgress.num(ProgressStore.world(), "festivalLoads", 0) : 0;
    }

    /** Total units of a load bitmask. */
    public static int total(int loadMask) {
        int sum = 0;
        // Bit i stands for Load.values()[i]. For example, mask 19 (bits 0, 1, 4) is SCREENS 5 +
        // SOUND 3 + LASER 4 = 12.
        for (Load load : Load.values()) if ((loadMask & (1 << load.ordinal())) != 0) sum += load.units;
        return sum;
    }

    /** Does this set of loads pass the budget? */
    public static Result simulate(int loadMask) {
        // Checks run in a fixed order: overload first, then missing musts, then missing show. A
        // mask that is both over budget and missing a must reports OVERLOAD.
        int total = total(loadMask);
        if (total > SUPPLY) {
            // Example: SCREENS, SOUND, FOUNTAIN and LASER give 15 > 12, so OVERLOAD with total 15.
            return new Result(Verdict.OVERLOAD, total, "Needed " + total + " units, the supply is "
                    + SUPPLY + ": too much. The breaker switched everything off to keep the cables"
                    + " safe. Nothing is damaged.");
        }
        // SCREENS is checked before SOUND, so a mask lacking both names the screens.
        for (Load load : Load.values()) {
            if (load.must && (loadMask & (1 << load.ordinal())) == 0) {
                return new Result(Verdict.MISSING, total, load == Load.SCREENS
                        ? "The band has no picture: STAGE SCREENS is a MUST." : "The band cannot be heard: STAGE SOUND is a MUST.");
            }
        }
        boolean anyShow = false;
        for (Load load : Load.values()) if (!load.must && (loadMask & (1 << load.ordinal())) != 0) anyShow = true;
        // Example: mask 3 (just the musts) totals 8, so the message reports 4 of 12 units still
        // free.
        if (!anyShow) {
            return new Result(Verdict.NO_SHOW, total, "It works, but there is no show: switch on"
                    + " one nice-to-have that fits (" + (SUPPLY - total) + " of " + SUPPLY
                    + " units are still free).");
        }
        // Reached only with total ≤ SUPPLY, both musts set and at least one nice-to-have set. Mask
        // 19 gives "12 of 12 units".
        return new Result(Verdict.OK, total, total + " of " + SUPPLY
                + " units: both musts and a show, with no overload.");
    }

    // The mission card. Status words:
    //   (none)  -> set the levers, then SWITCH ON
    //   SWITCHING... -> the loads are coming on
    //   BREAKER TRIPPED / the constraint that failed -> change the levers, switch on again
    private static Component card(String status) {
        // The four header lines are fixed. Only the final line depends on the status and the
        // festival state.
        MutableComponent text = Fx.text("C10  GARDEN BUDGET: tonight, the Garden Festival\n", Fx.CYAN)
                .append(Fx.text("SUPPLY " + SUPPLY + " units (solar battery 8 + wind 4; teaching units, not watts)\n", Fx.PALE))
                .append(Fx.text("MUST: STAGE SCREENS 5, STAGE SOUND 3\nNICE: FOUNTAIN 3, FESTIVAL LIGHTS 2, LASER BEAMS 4\n", Fx.AMBER))
                .append(Fx.text("RULE: both musts and one show effect (a nice-to-have), at most " + SUPPLY + " units\n", Fx.PALE));
        // Once the festival is on and no run is going, the festival line replaces any status
        // passed in.
        if (festivalOn() && run < 0) {
            return text.append(Fx.text("FESTIVAL ON: " + total(festivalLoads()) + " units in use", Fx.OK));
        }
        // The status colour has three cases: SWITCHING for a run in progress, empty for the idle
        // prompt, and a third colour for every other status, such as a failure.
        return text.append(Fx.text(status.isEmpty() ? "Set the levers, then SWITCH ON." : status,
                status.startsWith("SWITCHING") ? Fx.AMBER : status.isEmpty() ? Fx.PALE : Fx.WARN));
    }

    /**
     * Handles a click on any C10 station. The mission is marked active before the busy check, so
     * even a click during a run records C10 as the player's active mission.
     */
    public static void press(ServerPlayer player, City.Station station, ServerLevel level) {
        if (!Missions.available(player, Missions.C10)) return;
        ProgressStore.player(player.getUUID()).setActive("C10");

        if (busy()) {
            Fx.bar(player, "Switching on... watch the stage and the meter.", Fx.AMBER);
            return;
        }
        // A lever's position in C10_LEVERS is taken as its Load ordinal. The list must stay in the
        // same order as the Load enum.
        int index = City.C10_LEVERS.indexOf(station);
        if (index >= 0) {
            Load load = Load.values()[index];
            // Reports the lever's state as read from the block now, plus the running total of all
            // levers.
            boolean on = CityState.leverOn(level, station.pos());
            Fx.bar(player, load.words + " (" + load.units + " units, "
                    + (load.must ? "MUST" : "nice to have") + "): " + (on ? "ON" : "off")
                    + ". Lever total: " + total(leverMask(level)) + " of " + SUPPLY + " units.", Fx.CYAN);
            return;
        }
        if (station == City.C10_ALL_OFF) {
            // setLever skips levers already off, so pressing ALL OFF twice writes no blocks the
            // second time.
            for (City.Station lever : City.C10_LEVERS) setLever(level, lever.pos(), false);
            Fx.click(player, station.pos());
            Fx.bar(player, "All five levers are off.", Fx.PALE);
            return;
        }
        if (station == City.C10_SWITCH) start(player, level);
    }

    /** Bitmask of the levers currently on. */
    static int leverMask(ServerLevel level) {
        // Bit index is the list position. This is the same bit layout total and simulate read by
        // Load ordinal.
        int bits = 0;
        for (int index = 0; index < City.C10_LEVERS.size(); index++)
            if (CityState.leverOn(level, City.C10_LEVERS.get(index).pos())) bits |= 1 << index;
        return bits;
    }

    private static void setLever(ServerLevel level, BlockPos pos, boolean on) {
        BlockState state = level.getBlockState(pos);
        // Ignores positions that are not levers and writes only when the powered state really
        // changes.
        if (state.getBlock() instanceof LeverBlock && state.getValue(LeverBlock.POWERED) != on) {
            // Flag 3 notifies neighbours as well as clients, so anything wired to the lever also
            // sees the change.
            level.setBlock(pos, state.setValue(LeverBlock.POWERED, on), Block.UPDATE_ALL);
        }
    }

    private static void start(ServerPlayer runner, ServerLevel level) {
        PlayerProgress progress = ProgressStore.player(runner.getUUID());
        // The mission can be passed only once per world. A finished player, or a festival already
        // on, gets a message instead of a new run.
        if (progress.completed("C10") || festivalOn()) {
            Fx.tag(runner, "C10", "The festival is already on: you finished the Garden Budget."
                    + " Explore the city, or build in your plot.", Fx.OK);
            return;
        }
        // Painting is skipped while any of the stage or meter blocks are unloaded, and the run
        // would end on the next tick anyway.
        if (!loaded(level)) {
            Fx.bar(runner, "The Power House and the stage are still loading. Try again in a moment.", Fx.AMBER);
            return;
        }
        // Order matters here: mask and result are fixed before run becomes 0, since tick reads
        // both from its first step.
        mask = leverMask(level);
        result = simulate(mask);
        run = 0;
        shownMask = 0;
        trippedAt = -1;
        MissionC10.runner = runner;
        progress.addAttempt("C10");
        Missions.Running.begin("C10");
        // Clears the stage and meter so the replay starts from dark, whatever the idle painting
        // showed.
        showLoads(level, 0);
        meter(level, 0, false);
        Holograms.set("c10_card", card("SWITCHING ON: " + total(mask) + " units asked for"));
        Fx.click(runner, City.C10_SWITCH.pos());
        Fx.bar(runner, "SWITCH ON: the loads come on one by one. Watch the meter and the stage.", Fx.AMBER);
    }

    // The stage and the run.

    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // One-time card repaint after startup, delayed until the progress store can answer
        // festivalOn.
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            Holograms.set("c10_card", card(""));
        }
        if (run < 0) {
            // While a repaint is pending, the stage phrase does not play. It resumes only after
            // paintWorld succeeds.
            if (repaintPending && CityState.c07DesksWorld() && paintWorld(level)) {
                repaintPending = false;
            } else if (festivalOn()) {
                phrase(level);
            }
            return;
        }
        ServerPlayer runner = MissionC10.runner;
        // Ends the run if the player who pressed the switch is gone or any stage block is
        // unloaded. No verdict or attempt result is recorded in that case.
        if (runner == null || runner.isRemoved() || runner.hasDisconnected() || !loaded(level)) {
            // The runner left or the area unloaded: end the run.
            endRun();
            return;
        }

        // run is at least 1 from here on, so a trip sets trippedAt to at least 1 and the trippedAt
        // > 0 tests below hold.
        run++;
        // One more load every STEP_TICKS; the meter follows.
        int step = run / STEP_TICKS;
        // With mask 19, runs 8, 16 and 24 light SCREENS, SCREENS+SOUND and then all three. Steps
        // past the number of set bits rebuild the same mask and change nothing. step ≤ 5 stops the
        // work after run 40.
        if (trippedAt < 0 && run % STEP_TICKS == 0 && step <= Load.values().length) {
            int next = 0;
            int count = 0;
            for (Load load : Load.values())
                if ((mask & (1 << load.ordinal())) != 0 && count++ < step) next |= 1 << load.ordinal();
            if (next != shownMask) {
                shownMask = next;
                int total = total(shownMask);
                // On a trip, showLoads is not called, so the load that caused the overload never
                // lights. The meter turns fully red instead.
                if (total > SUPPLY) {
                    // Overload: the breaker trips.
                    trippedAt = run;
                    meter(level, total, true);
                    level.playSound(null, City.C10_SWITCH.pos(), SoundEvents.REDSTONE_TORCH_BURNOUT,
                            SoundSource.BLOCKS, 1.0f, 0.8f);
                } else {
                    showLoads(level, shownMask);
                    meter(level, total, false);
                    // Pitch rises with the shown total: 8 units gives 0.6 + 0.64 = 1.24, and 12
                    // units gives 1.56.
                    Fx.sound(runner, City.C10_SWITCH.pos(), SoundEvents.NOTE_BLOCK_BIT.value(),
                            0.6f, 0.6f + total * 0.08f);
                }
            }
        }
        // Shortly after a trip the stage and the meter go dark.
        if (trippedAt > 0 && run == trippedAt + 10) {
            // Ten ticks after the trip, both stage and meter go dark.
            showLoads(level, 0);
            meter(level, 0, false);
        }
        // One more step than the number of set loads, which leaves a beat after the last load
        // lights.
        int allOn = Integer.bitCount(mask) + 1;
        // Example trip: with SCREENS, SOUND, FOUNTAIN and LASER, the fourth load trips at run 32.
        // allOn × STEP_TICKS = 40 and trippedAt + 20 = 52, so showEnd is 52.
        int showEnd = Math.max(allOn * STEP_TICKS, trippedAt > 0 ? trippedAt + 20 : 0);
        // Failures wait 60 extra ticks. The trip above is judged at run 112, while a passing mask
        // 19 is judged at 4 × 8 = 32.
        int verdictAt = showEnd + (result.verdict() == Verdict.OK ? 0 : 60);
        if (run >= verdictAt) judge(level, runner);
    }

    private static void judge(ServerLevel level, ServerPlayer runner) {
        PlayerProgress progress = ProgressStore.player(runner.getUUID());
        // The loads text and the result are copied before endRun clears the runner, while mask and
        // result are still in place.
        Result result = MissionC10.result;
        StringBuilder switched = new StringBuilder();
        for (Load load : Load.values())
            if ((mask & (1 << load.ordinal())) != 0) switched.append(switched.length() > 0 ? " + " : "").append(load.words);
        // Ending first makes busy false and sets repaintPending, so the next tick repaints from
        // the festival state, whether the run passed or failed.
        endRun();

        if (result.verdict() != Verdict.OK) {
            // Every failure names the constraint that failed.
            progress.setTrace("C10", (switched.length() == 0 ? "Nothing switched on" : switched)
                    + ". " + result.why());
            // An overload card shows the unit count asked for, for example "BREAKER TRIPPED: 15 of
            // 12". Other failures show their reason.
            Holograms.set("c10_card", card(result.verdict() == Verdict.OVERLOAD
                    ? "BREAKER TRIPPED: " + result.total() + " of " + SUPPLY : result.why()));
            Fx.bad(runner, City.C10_SWITCH.pos());
            Fx.tag(runner, "C10", result.why() + " Change the levers and SWITCH ON again.", Fx.WARN);
            CyberNetwork.push(runner);
            return;
        }

        // Guards against a second completion. start already refuses completed players, so this
        // normally holds.
        if (!progress.completed("C10")) {
            progress.complete("C10");
            progress.setTrace("C10", switched + ": " + result.why());
            // The festival is now on, with the loads that were switched.
            ProgressStore.world().addProperty("festivalOn", true);
            ProgressStore.world().addProperty("festivalLoads", mask);
            ProgressStore.markDirty();
            // The reward and the module are granted once.
            if (progress.grant("c10_complete")) {
                Reward.mission(runner, Missions.C10, "Add it up before you switch on: that is a BUDGET.",
                        "Festival Lights module (M > BUILD)", City.C10_SWITCH.pos());
                Fx.tag(runner, "YOU WON", "FESTIVAL LIGHTS for your plot (M, then BUILD)."
                        + " The Garden Festival is on: go and listen at the stage."
                        + " NEXT: the Show Booth behind the audience (C11), then your own district (C12).",
                        Fx.CYAN);
                progress.unlockModule("festival_lights");
            }
        }
        CyberNetwork.push(runner);
    }

    /** With the stage sound on, plays a short phrase at the stage when a player is near,
        then waits PHRASE_GAP ticks. */
    private static void phrase(ServerLevel level) {
        // A phrase is 8 notes, one every 6 ticks, so phraseStep / 6 runs 0 to 7 over 48 ticks and
        // always indexes the pitch array.
        if (phraseStep >= 0) {
            // One note every 6 ticks, 8 notes per phrase.
            if (phraseStep % 6 == 0) {
                float[] pitches = {0.79f, 0.94f, 1.06f, 0.94f, 1.19f, 1.06f, 0.94f, 0.79f};
                level.playSound(null, City.C10_STAGE_CENTRE, SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.RECORDS, 1.2f, pitches[phraseStep / 6]);
                level.playSound(null, City.C10_STAGE_CENTRE, SoundEvents.NOTE_BLOCK_BASS.value(),
                        SoundSource.RECORDS, 0.8f, pitches[phraseStep / 6]);
            }
            // The phrase ends after 48 ticks, and only then does the cooldown start counting.
            if (++phraseStep >= 48) phraseStep = -1;
            return;
        }
        // PHRASE_GAP is set when a phrase starts but counts down only after it ends, so phrase
        // starts are at least 48 + 600 ticks apart.
        if (phraseCooldown > 0) {
            phraseCooldown--;
            return;
        }
        // Plays only if the stored festival loads include STAGE SOUND and the stage centre is
        // loaded.
        if ((festivalLoads() & (1 << Load.SOUND.ordinal())) == 0 || !level.isLoaded(City.C10_STAGE_CENTRE)) return;
        for (ServerPlayer player : level.players()) {
            // Needs a player in the overworld within 30 blocks, a squared distance below 900. One
            // nearby player is enough to start a phrase.
            if (player.blockPosition().distSqr(City.C10_STAGE_CENTRE) < 30.0 * 30.0) {
                phraseStep = 0;
                phraseCooldown = PHRASE_GAP;
                return;
            }
        }
    }

    // The physical world.

    /** Paint the five loads from a load bitmask. */
    private static void showLoads(ServerLevel level, int loadMask) {
        // Each load is painted on or off from its own bit, so the same method serves the replay,
        // the dark stage and the idle painting.
        boolean screens = on(loadMask, Load.SCREENS);
        boolean sound = on(loadMask, Load.SOUND);
        boolean fountain = on(loadMask, Load.FOUNTAIN);
        boolean lights = on(loadMask, Load.LIGHTS);
        boolean laser = on(loadMask, Load.LASER);

        // Each screen cell shows one of five frames, picked from its position.
        BlockSpec[] frames = {BlockSpec.SCREEN_GRAPH, BlockSpec.SCREEN_GLOBE,
                BlockSpec.SCREEN_GRID, BlockSpec.SCREEN_CODE, BlockSpec.SCREEN_MAP};
        // Example: a cell at x 12, y 70 gives 2 + 70 = 72, and 72 mod 5 = 2, so SCREEN_GRID.
        // floorMod keeps the index between 0 and 4 even when x / 6 is negative.
        for (BlockPos cell : City.C10_SCREEN_CELLS) {
            set(level, cell, screens ? CyberBlocks.state(
                    frames[Math.floorMod(cell.getX() / 6 + cell.getY(), frames.length)])
                    .setValue(HorizontalDirectionalBlock.FACING, Direction.SOUTH)
                    : CyberBlocks.state(BlockSpec.SIGN_BACKING));
        }
        // The speaker stacks glow while the sound is on.
        for (BlockPos pos : City.C10_SPEAKERS)
            set(level, pos, CyberBlocks.state(sound ? BlockSpec.NEON_MAGENTA : BlockSpec.SIGN_BACKING));

        // When the fountain is off, its water is replaced with air.
        for (BlockPos pos : City.C10_FOUNTAIN_WATER)
            set(level, pos, fountain ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState());
        for (BlockPos pos : City.C10_FOUNTAIN_LIGHT)
            set(level, pos, fountain ? Blocks.SEA_LANTERN.defaultBlockState()
                    : CyberBlocks.state(BlockSpec.SIGN_BACKING));

        // Bulbs that are off become plain light-gray glass.
        for (BlockPos pos : City.C10_BULBS)
            set(level, pos, lights ? CyberBlocks.state(BlockSpec.NEON_AMBER)
                    : ((Block) Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_GRAY)).defaultBlockState());

        // Beams alternate cyan and magenta.
        for (int strand = 0; strand < City.C10_LASERS.size(); strand++) {
            // Even strands are cyan and odd strands magenta. Rods stand vertically, and an off
            // laser is air.
            BlockState ray = CyberBlocks.state(strand % 2 == 0 ? BlockSpec.NEON_ROD_CYAN
                    : BlockSpec.NEON_ROD_MAGENTA).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
            for (BlockPos pos : City.C10_LASERS.get(strand)) set(level, pos, laser ? ray : Blocks.AIR.defaultBlockState());
        }
    }

    private static boolean on(int loadMask, Load load) {
        return (loadMask & (1 << load.ordinal())) != 0;
    }

    /** The power meter: the first {@code lit} cells shine cyan, the rest are dark lamps.
        A tripped breaker is red all the way. */
    private static void meter(ServerLevel level, int lit, boolean tripped) {
        // The meter cell count is taken from City.C10_METER. A lit value above that count just
        // lights every cell.
        for (int index = 0; index < City.C10_METER.size(); index++) {
            set(level, City.C10_METER.get(index), tripped ? CyberBlocks.state(BlockSpec.SIGNAL_RED)
                    : index < lit ? CyberBlocks.state(BlockSpec.NEON_CYAN) : Blocks.REDSTONE_LAMP.defaultBlockState());
        }
    }

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // Writing only on change avoids needless block updates, since these methods repaint every
        // load on every call.
        if (!level.getBlockState(pos).equals(state)) {
            // UPDATE_CLIENTS sends the change to players without neighbour updates, unlike the
            // levers in setLever.
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    private static void stageSign() {
        // Shows the powered text once the festival flag is set, and the dark text otherwise.
        Holograms.set("stage", festivalOn()
                ? Fx.text("STAGE\n", Fx.MAGENTA).append(Fx.text("Garden Festival: powered by you", Fx.PALE))
                : Fx.text("STAGE\n", Fx.MAGENTA).append(Fx.text("dark tonight: power it at the Power House (C10)", Fx.PALE)));
    }

    static boolean loaded(ServerLevel level) {
        // Covers the lists tick and start depend on. Any unloaded position makes start refuse and
        // a running tick end the run.
        return Fx.allLoaded(level, City.C10_SCREEN_CELLS) && Fx.allLoaded(level, City.C10_METER)
                && Fx.allLoaded(level, City.C10_FOUNTAIN_WATER) && Fx.allLoaded(level, City.C10_BULBS)
                && Fx.allLoaded(level, City.C10_SPEAKERS);
    }

    /** Paint the stage, meter, card and stage sign from the festival state. False while a
        run is going or the area is not loaded. */
    public static boolean paintWorld(ServerLevel level) {
        // Returns false so tick keeps repaintPending set and tries again on the next idle tick.
        if (busy() || !loaded(level)) return false;
        // With the festival off, everything is painted dark and the meter shows zero.
        int loadMask = festivalOn() ? festivalLoads() : 0;
        showLoads(level, loadMask);
        meter(level, total(loadMask), false);
        Holograms.set("c10_card", card(""));
        stageSign();
        return true;
    }

    /** Ends the run and asks for a repaint on a later tick. */
    private static void endRun() {
        // run = -1 makes busy false at once. The other run fields stay until the next start or
        // reset overwrites them.
        run = -1;
        runner = null;
        repaintPending = true;
        Missions.Running.end("C10");
    }

    // Restart hygiene.

    public static void reset() {
        run = -1;
        mask = 0;
        shownMask = 0;
        result = null;
        runner = null;
        phraseCooldown = 0;
        phraseStep = -1;
        repaintPending = false;
        // Does not touch the blocks or the festival state.
        Missions.Running.end("C10");
    }

    /** Is a run going. */
    public static boolean busy() {
        // run counts up from 0 during a run and is -1 otherwise.
        return run >= 0;
    }

    /** Are the stage screens showing a frame (the first screen cell is not a backing). */
    public static boolean screensOn(ServerLevel level) {
        // Reads only the first screen cell. Both the replay and paintWorld paint every cell from
        // the same flag.
        return !level.getBlockState(City.C10_SCREEN_CELLS.get(0))
                .is(CyberBlocks.get(BlockSpec.SIGN_BACKING));
    }

    /** The five loads in lever order. */
    public static List<Load> loads() {
        // An immutable list in Load order, with the same order as the levers and the bits.
        return List.of(Load.values());
    }
}
