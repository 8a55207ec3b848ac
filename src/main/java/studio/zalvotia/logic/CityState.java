/*
 * Repaints the overworld every 40 ticks from the persisted world progress flags: street lamps,
 * curb lights and the three C01 lights once streetLights is set, the workshop door once
 * workshopOpen is set, and each later mission's paintWorld through guarded. Every part has a
 * static latch that stays false until its writes succeed, so later passes are mostly flag reads.
 * Three nullable probes record whether a button sits at a run station, and they decide which
 * missions this world gets. SERVER_STARTED clears the latches, the probes and FAILED; the
 * repaint methods clear latches so the next timer pass paints again.
 */
package studio.zalvotia.logic;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * AMPERE CITY: the city's global state - which lamps and doors the players'
 * programs have switched on so far, read from the world progress flags.
 *
 * The world repainter below writes the neon/lever/door blocks from those flags.
 *
 * MISSION PROGRESSION SPEC
 *   C01 program calls -> {@link City#LAMP_HEADS} + {@link City#CURB_LIGHTS} light up,
 *       {@link City#C01_POWER_LIGHT}, {@link City#C01_SIGNAL_LIGHT} + {@link City#C01_LAMP_LIGHT} light up.
 *   C02 finished      -> the workshop door opens.
 * Rollback is not handled: flags are only ever switched on here.
 *
 * Cost discipline: the repaint runs every 2 s, but each part latches once
 * applied, and block writes go through explicit setBlock states.
 */
public final class CityState {

    /**
     * Latches: apply skips a part once its flag is true, and only SERVER_STARTED or a repaint
     * method sets it back to false.
     */
    private static boolean lightsApplied;
    private static boolean doorApplied;
    private static boolean cinemaApplied;
    private static boolean bayApplied;
    private static boolean crossingApplied;
    /** Button at C04's run station in this world? Null until that position is loaded. */
    private static Boolean c04DesksWorld;
    private static boolean festivalApplied;
    private static boolean liftApplied;
    private static boolean trackApplied;
    private static boolean relayApplied;
    /**
     * Null until the first loaded station of C07_TEST, C08_RUN, C09_TEST and C10_SWITCH is probed,
     * which only happens inside apply's branch for a world with the C04 to C06 desks.
     */
    private static Boolean c07DesksWorld;
    /**
     * Set after the first exception that escapes apply, so only that one is logged; the start
     * handler does not clear it, so this is one line per process.
     */
    private static boolean applyFailed;
    private static boolean districtApplied;
    private static boolean showApplied;
    /** Button at C11's run station in this world? Null until that position is loaded. */
    private static Boolean c11BoothWorld;

    private CityState() {}

    public static void register() {
        // Static state outlives a server stop in the same JVM, so each start clears every latch
        // and returns the probes to null, making the newly loaded world be probed again.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            lightsApplied = false;
            doorApplied = false;
            crossingApplied = false;
            bayApplied = false;
            cinemaApplied = false;
            c04DesksWorld = null;
            festivalApplied = false;
            liftApplied = false;
            trackApplied = false;
            relayApplied = false;
            c07DesksWorld = null;
            FAILED.clear();
            districtApplied = false;
            showApplied = false;
            c11BoothWorld = null;
        });
        // Every 40 ticks is plenty; the whole pass is a handful of world
        // reads once applied (everything latches).
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on ticks 0, 40, 80 and so on, which is every 2 s at 20 ticks per second.
            if (server.getTickCount() % 40 != 0) return;
            try {
                apply(server);
            } catch (RuntimeException e) {
                // Never let a repaint bug take down the world tick - but a bug that
                // disables the whole pass must not be invisible either: one line
                // per outage is enough for a server admin.
                if (!applyFailed) {
                    ZalvoTia.LOG.error("AMPERE CITY world state repaint failed", e);
                }
                applyFailed = true;
            }
        });
    }

    /** City lamps on: c01_programmed (derived from the C01 program). */
    public static boolean streetLights() {
        // Defaults to false when the world record has no such key, so a fresh world starts dark.
        return PlayerProgress.bool(ProgressStore.world(), "streetLights", false);
    }

    /** Workshop door open: mission C02 solved. */
    public static boolean workshopOpen() {
        return PlayerProgress.bool(ProgressStore.world(), "workshopOpen", false);
    }

    /** Repaint the flagged world state. Cheap no-op once everything applied. */
    public static void apply(MinecraftServer server) {
        // Never paint the default world before the persisted save is read.
        if (!ProgressStore.loaded()) return;
        // Only the overworld is painted; all City positions are used as overworld coordinates.
        ServerLevel level = server.overworld();

        // Street lighting: lamp heads glow amber, curb lanes switch to their lit state.
        if (streetLights() && !lightsApplied && !MissionC01.busy()) {
            // ok turns false if any position is unloaded, and then the whole group is written
            // again on the next pass; setLamp and setCurb skip equal states, so those repeats cost
            // only reads.
            boolean ok = true;
            for (BlockPos pos : City.LAMP_HEADS) {
                if (level.isLoaded(pos)) setLamp(level, pos, true); else ok = false;
            }
            for (BlockPos pos : City.CURB_LIGHTS) {
                if (level.isLoaded(pos)) setCurb(level, pos, true); else ok = false;
            }
            // The three per-C01 surface lights light with the signal lamps.
            for (BlockPos pos : new BlockPos[]{City.C01_POWER_LIGHT, City.C01_SIGNAL_LIGHT, City.C01_LAMP_LIGHT}) {
                if (!level.isLoaded(pos)) { ok = false; continue; }
                // The == test works because pos is one of the three City constants itself: power
                // gets amber, signal cyan, lamp pale. Flag 2 sends the change to clients without
                // neighbour updates. There is no equality check here, so these three are rewritten
                // every pass until the latch is set.
                level.setBlock(pos, CyberBlocks.state(
                        pos == City.C01_POWER_LIGHT ? BlockSpec.NEON_AMBER
                      : pos == City.C01_SIGNAL_LIGHT ? BlockSpec.NEON_CYAN
                      : BlockSpec.NEON_PALE), Block.UPDATE_CLIENTS);
            }
            // Only latch once fully applied: chunks stream in after startup, and
            // any part above may still be unloaded.
            lightsApplied = ok;
        }

        // Workshop door: open it for good once C02 is solved.
        if (workshopOpen() && !doorApplied && level.isLoaded(City.C02_DOOR)) {
            // setDoor returns quietly if the block is not a door, yet the latch is still set, so
            // the door is tried once per start once its chunk is loaded.
            setDoor(level, true);
            doorApplied = true;
        }

        // The C12 district surface, painted before the C04 to C11 parts.
        // Guarded once: a placement failure must not repaint-loop.
        if (!districtApplied && !ProgressStore.readOnly() && !MissionC12.busy()) {
            // Runs whatever the desk probes say. A false result leaves the latch unset and
            // retries next pass; true, or any exception inside guarded, latches it.
            districtApplied = guarded("C12", MissionC12::paintWorld, level);
        }

        // Which desks this WORLD has: a button at C04's run station marks a
        // world with the C04 to C06 desks. One probe per world.
        if (c04DesksWorld == null && level.isLoaded(City.C04_RUN.pos())) {
            // Fixed for the rest of this server start: whichever block stands there the first time
            // the position is loaded decides the answer.
            c04DesksWorld = level.getBlockState(City.C04_RUN.pos()).getBlock() instanceof ButtonBlock;
        }
        // Old world: leave the C04 to C06 area exactly as it was placed. The C07 desks are
        // decided inside this branch.
        if (Boolean.TRUE.equals(c04DesksWorld) && !ProgressStore.readOnly()) {
            if (!cinemaApplied) cinemaApplied = guarded("C04", MissionC04::paintWorld, level);
            if (!bayApplied) bayApplied = guarded("C05", MissionC05::paintWorld, level);
            if (!crossingApplied) crossingApplied = guarded("C06", MissionC06::paintWorld, level);

            // C07 to C10 desks: a button at the first loaded C07-C10 station marks them.
            if (c07DesksWorld == null) {
                // Only the first loaded station in this order decides; if C07_TEST is unloaded but
                // C08_RUN is loaded, C08_RUN's block decides. If none is loaded, the probe stays
                // null and is retried next pass.
                for (City.Station probe : new City.Station[]{City.C07_TEST, City.C08_RUN,
                        City.C09_TEST, City.C10_SWITCH}) {
                    if (level.isLoaded(probe.pos())) {
                        c07DesksWorld = level.getBlockState(probe.pos()).getBlock() instanceof ButtonBlock;
                        break;
                    }
                }
            }
            // Leaves apply early; this is safe only because nothing follows the branch, and it
            // keeps C07 to C11 unpainted until the C07 to C10 desks are confirmed.
            if (!Boolean.TRUE.equals(c07DesksWorld)) return;
            if (!relayApplied) relayApplied = guarded("C07", MissionC07::paintWorld, level);
            if (!trackApplied) trackApplied = guarded("C08", MissionC08::paintWorld, level);
            if (!liftApplied) liftApplied = guarded("C09", MissionC09::paintWorld, level);
            if (!festivalApplied) festivalApplied = guarded("C10", MissionC10::paintWorld, level);

            // C11, repainted at the very end.
            if (c11BoothWorld == null && level.isLoaded(City.C11_RUN.pos())) {
                // Probed only after the C07 desks are confirmed, so c11BoothWorld stays null in
                // older worlds.
                c11BoothWorld = level.getBlockState(City.C11_RUN.pos()).getBlock()
                        instanceof ButtonBlock;
            }
            if (Boolean.TRUE.equals(c11BoothWorld) && !showApplied) {
                showApplied = guarded("C11", MissionC11::paintWorld, level);
            }
        }
    }

    /** Each failing {@code paintWorld} is logged once per server start, so its
     *  stacktrace does not repeat. A failure returns true - treat as applied,
     *  runs do not repeat. */
    private static final Set<String> FAILED = new HashSet<>();

    /**
     * Returns paint's own result, so false leaves the caller's latch unset for a retry. An
     * exception counts as applied (true), and FAILED.add returns false for a name already in the
     * set, so each name's stack trace is logged once per start.
     */
    private static boolean guarded(String name, Predicate<ServerLevel> paint, ServerLevel level) {
        try {
            return paint.test(level);
        } catch (RuntimeException e) {
            if (FAILED.add(name)) ZalvoTia.LOG.error("AMPERE CITY " + name + " world repaint failed", e);
            return true;
        }
    }

    /** Amber glow when lit, sign backing when off. Explicit states,
     *  state-equality no-op guard (no blockUpdate storms). */
    public static void setLamp(ServerLevel level, BlockPos pos, boolean lit) {
        // Compared as whole states, so a lamp already in the wanted state causes no write and no
        // client update.
        BlockState state = lit ? CyberBlocks.state(BlockSpec.NEON_AMBER) : CyberBlocks.state(BlockSpec.SIGN_BACKING);
        if (!level.getBlockState(pos).equals(state)) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    /** Lane light lit or unlit - curb/ground light lines. The axis is kept
     *  from the placed block (Z if it has none). */
    public static void setCurb(ServerLevel level, BlockPos pos, boolean lit) {
        BlockState current = level.getBlockState(pos);
        // Any block without AXIS, air included, gives Z. Both lane specs must carry AXIS, since
        // setValue throws otherwise and the exception would reach the tick handler.
        Direction.Axis axis =
                current.hasProperty(RotatedPillarBlock.AXIS)
                        ? current.getValue(RotatedPillarBlock.AXIS)
                        : Direction.Axis.Z;
        BlockState state = CyberBlocks.state(lit ? BlockSpec.LANE_LIGHT : BlockSpec.LANE_LIGHT_OFF)
                .setValue(RotatedPillarBlock.AXIS, axis);
        if (!current.equals(state)) level.setBlock(pos, state, Block.UPDATE_CLIENTS);
    }

    /** Set an iron door open/closed regardless of its current direction
     *  property, both halves together ({@link City#C02_DOOR} may name either half). */
    public static void setDoor(ServerLevel level, boolean open) {
        BlockPos pos = City.C02_DOOR;
        BlockState lower = level.getBlockState(pos);
        if (!(lower.getBlock() instanceof DoorBlock)) return;
        // HALF can be read safely because the DoorBlock check passed; an upper half moves pos down
        // so that pos always names the lower half from here on.
        if (lower.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER) {
            pos = pos.below();
            lower = level.getBlockState(pos);
        }
        // When the door is already in that state, nothing is written and no sound plays, so
        // repeated calls are silent.
        if (lower.getValue(DoorBlock.OPEN) == open) return;
        // Flag 16 suppresses shape updates, so writing one half does not make the game re-derive
        // the other; each half is written explicitly instead.
        level.setBlock(pos, lower.setValue(DoorBlock.OPEN, open), 2 | 16);
        BlockState upper = level.getBlockState(pos.above());
        if (upper.getBlock() instanceof DoorBlock) {
            // The upper half is written only if it is still a door, so a lower half on its own
            // changes alone.
            level.setBlock(pos.above(), upper.setValue(DoorBlock.OPEN, open), 2 | 16);
        }
        // Iron door sound, like a vanilla door.
        level.playSound(null, pos, open ? SoundEvents.IRON_DOOR_OPEN
                : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    /** True only in a confirmed old world (no button at C04's run station).
     *  Unknown reports false until that position is loaded. */
    public static boolean oldWorld() {
        // Null gives false, so an unprobed world counts as neither old nor new.
        return Boolean.FALSE.equals(c04DesksWorld);
    }

    /** Force the C04 to C06 repaint to run again. */
    public static void repaintC04ToC06() {
        // Probes are kept, so the repaint happens on the next pass only if c04DesksWorld is true and
        // the store is not read-only.
        crossingApplied = false;
        bayApplied = false;
        cinemaApplied = false;
    }

    /** True in a confirmed world without the C07 to C10 stations, or in an old world. */
    public static boolean missingC07Desks() {
        // Example: c04DesksWorld false makes oldWorld true, so this is true even though c07DesksWorld
        // is still null and is never probed in such a world.
        return Boolean.FALSE.equals(c07DesksWorld) || oldWorld();
    }

    /** Force the C07 to C10 repaint to run again. */
    public static void repaintC07ToC10() {
        // districtApplied and showApplied are left set here; repaintC11AndC12 clears those.
        festivalApplied = false;
        liftApplied = false;
        trackApplied = false;
        relayApplied = false;
    }

    /** Confirmed world with the C07 to C10 desks. Unknown -> false, like oldWorld.
     *  Only probed in a world with the C04 desks -> C07+ stays out of old worlds. */
    public static boolean c07DesksWorld() {
        return Boolean.TRUE.equals(c07DesksWorld);
    }

    /** Confirmed world with the C11 booth (a button at C11's run station). */
    public static boolean c11BoothWorld() {
        return Boolean.TRUE.equals(c11BoothWorld);
    }

    /** True in a confirmed world without C11's button, or wherever missingC07Desks holds. */
    public static boolean missingC11Booth() {
        // True if C11's station holds no button, or if C07 to C10 lack buttons, or in an old
        // world; null probes alone never make it true.
        return Boolean.FALSE.equals(c11BoothWorld) || missingC07Desks();
    }

    /** Force the C11 and C12 repaint to run again. */
    public static void repaintC11AndC12() {
        // The district repaint runs on the next pass in any world, but C11's show only where
        // c11BoothWorld is true.
        districtApplied = false;
        showApplied = false;
    }

    /** A lever is currently switched on? */
    public static boolean leverOn(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The block check comes first because reading POWERED from a non-lever state would throw.
        return state.is(Blocks.LEVER)
                && state.getValue(LeverBlock.POWERED);
    }
}
