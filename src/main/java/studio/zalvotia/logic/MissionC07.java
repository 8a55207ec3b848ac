/*
 * Runs a timed three-scene test of a learner-chosen INPUT, PROCESS and OUTPUT relay, then, once
 * passed, keeps the hall's door opening for players on its pads. Console presses cycle the static
 * choices, and the TEST station starts a run that the server tick advances scene by scene. Each
 * tick it paints the door and lamp blocks, moves a courier display entity and judges the scene
 * with the pure functions input, signal, doorOpen and scenePasses. Any run's end calls endRun,
 * whose repaintPending flag has the idle tick restore the hall. Passing stores a world property
 * that doorWorks reads, switching the board, the sign and the idle door.
 */
package studio.zalvotia.logic;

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
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/** Mission C07: a signal relay of INPUT, PROCESS and OUTPUT that drives a door. */
public final class MissionC07 {

    /**
     * Only static members: all mission state is shared by the whole server, with one runner at a
     * time.
     */
    private MissionC07() {}

    // The three choices.
    public enum In { MOTION_PAD("MOTION PAD"), LIGHT_SENSOR("LIGHT SENSOR"), PARCEL_SCALE("PARCEL SCALE");
        /**
         * words is the label used on the board and in the bar; press cycles the constants by
         * ordinal, so their order is the order the console steps through.
         */
        public final String words; In(String s) { words = s; } }
    public enum Proc { PASS("PASS ON"), FLIP("FLIP"), WAIT("WAIT 3 s");
        public final String words; Proc(String s) { words = s; } }
    public enum Out { DOOR("OPEN DOOR"), BELL("RING BELL"), LAMP("LIGHT LAMP");
        public final String words; Out(String s) { words = s; } }

    /**
     * At 20 ticks a second a scene lasts 100 ticks, so the three scenes take the 15 seconds the
     * busy message promises; ARRIVE is the tick the courier reaches the pad and the parcel lands,
     * and scene 2 accepts a first open tick from ARRIVE to ARRIVE + LATE, that is ticks 20 to 40.
     */
    public static final int SCENE_TICKS = 100; // 5 seconds each
    public static final int ARRIVE = 20;
    public static final int LATE = 20;
    /**
     * Indexed directly by scene number 1 to 3; index 0 is never read.
     */
    static final String[] SCENES = {
            "", "NOBODY THERE", "A COURIER WALKS UP", "A PARCEL ON THE SCALE"
    };
    /**
     * With ARRIVE at 20 a WAIT signal first comes on at tick 80, 60 ticks after arrival and past
     * the LATE window, so WAIT always fails scene 2 as late.
     */
    public static final int WAIT_TICKS = 60;

    // ---- learner's choices (session state) -------------------------------
    private static In in = In.LIGHT_SENSOR;
    /**
     * in, proc and out are one setting shared by every player; reset puts them back to
     * LIGHT_SENSOR, PASS, DOOR.
     */
    private static Proc proc = Proc.PASS;
    private static Out out = Out.DOOR;

    /**
     * Besides the scene number this is the running flag read by busy(), the board and the idle
     * tick.
     */
    private static int scene = -1;       // -1 = not running
    /**
     * Tick within the current scene, 0 to SCENE_TICKS - 1; tick() raises it only after judging
     * that tick.
     */
    private static int t;
    /**
     * First tick the door was open in this scene, or -1; scenePasses, why and moveCourier all read
     * it.
     */
    private static int firstOpen;
    // Ticks the automatic door stays open after nobody stands on the
    // pads or in the doorway any more.
    private static int autoHold;

    // Last tick's signal, so the bell rings only on the rising edge.
    private static boolean prevSignal;
    /**
     * Empty selects the "Press TEST" prompt on the board, and a "PASSED" prefix picks the other
     * colour.
     */
    private static String status = "";
    /**
     * Exists only during scene 2; spawned by beginScene and discarded at the next scene or when
     * the run ends.
     */
    private static Display.ItemDisplay courier;
    /**
     * Player who pressed TEST; gets the sounds, messages and progress of the run, and is null
     * while idle.
     */
    private static ServerPlayer runner;
    /** Repaint the idle board and door sign on the first tick once progress is loaded. */
    private static boolean idlePending; // set when the server starts
    /**
     * Last state setDoor painted, so autoDoor changes blocks and plays a sound only on a
     * transition.
     */
    private static boolean doorShownOpen;

    /**
     * Set when a run ends: the idle tick repaints the hall once it is
     * loaded, clearing what the last scene left behind.
     */
    private static boolean repaintPending;

    /**
     * Defines the board, part and sign holograms, then hooks the tick and lifecycle events that
     * drive everything else.
     */
    public static void register() {
        Holograms.defineFixed("c07_board", City.C07_BOARD, 260,
                0xC0101720, 1.1f, City.C07_BOARD_YAW, board());
        // Each row is a part label followed by the x, y and z of its hologram.
        for (String[] part : new String[][] {
                {"MOTION PAD", "-37.0", "64.4", "17.0"},
                {"LIGHT SENSOR\n(it is night)", "-37.5", "66.4", "16.5"},
                {"PARCEL SCALE", "-37.0", "65.2", "25.0"},
                {"BELL", "-36.5", "65.6", "23.5"},
                {"LAMP", "-36.2", "68.7", "22.5"},
        }) {
            // The id is the label's first line, lowercased with spaces as underscores: "LIGHT
            // SENSOR\n(it is night)" becomes c07_part_light_sensor.
            Holograms.define("c07_part_" + part[0].split("\n")[0]
                            .toLowerCase(Locale.ROOT).replace(' ', '_'),
                    new Vec3(Double.parseDouble(part[1]),
                    Double.parseDouble(part[2]),
                    Double.parseDouble(part[3])),
                    120, 0x80101720, 0.60f, Fx.text(part[0], Fx.PALE));
        }
        Holograms.define("c07_door_sign", City.C07_DOOR_SIGN, 160, 0xA0101720, 0.8f,
                doorSign());

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // An exception is logged and ends the run, so a failing tick doesn't repeat every tick
            // with a half-finished run still marked busy.
            try { tick(server); } catch (RuntimeException e) {
                ZalvoTia.LOG.error("C07 tick", e); endRun();
            }
        });
        // The courier is discarded while the world still exists; after the stop reset clears the
        // static state, and on the next start the board and sign paint is deferred until progress
        // is loaded.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> removeCourier());
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset());
        ServerLifecycleEvents.SERVER_STARTED.register(s -> idlePending = true);
    }

    /** The door runs itself from here on: true after the mission. */
    static boolean doorWorks() {
        // False while progress is unloaded, so the board and sign show the broken relay until the
        // saved world property can be read.
        return ProgressStore.loaded()
                && PlayerProgress.bool(ProgressStore.world(), "courierDoor", false);
    }

    // ---- setup ------------------------------------------------------------

    /**
     * Also the DONE screen: the console shows the setting the
     * system runs on, not "press TEST".
     */
    private static Component board() {
        // Once the door works, the board shows the setting it runs on.
        String line = doorWorks() && scene < 0
                ? "INPUT " + In.MOTION_PAD.words
                        + "  >  PROCESS " + Proc.PASS.words
                        + "  >  OUTPUT " + Out.DOOR.words
                : "INPUT " + in.words
                        + "  >  PROCESS " + proc.words
                        + "  >  OUTPUT " + out.words;
        // The middle line shows the fixed MOTION PAD, PASS ON, OPEN DOOR setting once the door
        // works and no run is going, otherwise the learner's current choices.
        var c = Fx.text("C07  SIGNAL RELAY\n", Fx.CYAN)
                .append(Fx.text("GOAL: the door opens for the courier robot, and only for it.\n", Fx.PALE))
                .append(Fx.text(line + "\n", Fx.AMBER));
        // Same condition as the line choice, so the fixed setting and the TESTED message always
        // appear together; scene < 0 keeps a live readout during a run.
        if (doorWorks() && scene < 0) {
            return c.copy().append(Fx.text(
                    "TESTED: the automatic door works.", Fx.OK));
        }
        // During a run status holds the per-tick readout; idle it holds the last result, or is
        // empty for the prompt.
        return c.copy().append(Fx.text(status.isEmpty()
                ? "Press TEST to play the 3 scenes." : status,
                status.startsWith("PASSED") ? Fx.OK : Fx.PALE));
    }

    /**
     * complete does not repaint this sign; it changes when the idle paint or paintWorld after
     * endRun sets it again.
     */
    private static Component doorSign() {
        if (doorWorks()) {
            return Fx.text("AUTOMATIC DOOR\n", Fx.OK)
                    .append(Fx.text("step on the glowing pad", Fx.PALE));
        }
        return Fx.text("AUTOMATIC DOOR\n", Fx.AMBER)
                .append(Fx.text("broken relay: fix it at the desk (C07)", Fx.PALE));
    }

    /** Console. */
    public static void press(ServerPlayer p,
                             City.Station station,
                             ServerLevel level) {
        // The mission is marked active even when the press then changes nothing.
        if (!Missions.available(p, Missions.C07)) return;
        ProgressStore.player(p.getUUID()).setActive("C07");
        // Checked first so no choice can change mid-run, which would change the signal the running
        // scene is judged on.
        if (busy()) { Fx.bar(p, "The test is running (15 seconds). Watch the door.", Fx.AMBER); return; }
        // start itself refuses players who already finished and a hall that isn't loaded.
        if (station == City.C07_TEST) { start(p, level); return; }
        // Once the door is built there is no setting to choose: the
        // console says so instead of pretending to change anything.
        if (doorWorks()) {
            Fx.bar(p, "This relay is tested and fixed: the door opens for anyone on the glowing pad.", Fx.OK);
            return;
        }

        // Each station steps its own choice and wraps: PARCEL_SCALE, ordinal 2, gives (2 + 1) % 3
        // = 0, MOTION_PAD; any other station returns with nothing changed.
        if      (station == City.C07_INPUT)   in = In.values()[(in.ordinal() + 1) % In.values().length];
        else if (station == City.C07_PROCESS) proc = Proc.values()[(proc.ordinal() + 1) % Proc.values().length];
        else if (station == City.C07_OUTPUT)  out = Out.values()[(out.ordinal() + 1) % Out.values().length];
        else return;

        // An old STOPPED or PASSED message described the previous setting, so it is dropped.
        status = "";
        Holograms.set("c07_board", board());
        Fx.click(p, station.pos());
        // The bar also says what the chosen input or process means.
        Fx.bar(p, station == City.C07_INPUT
                ? "INPUT: " + in.words + ". " + what(in)
                : station == City.C07_PROCESS
                        ? "PROCESS: " + proc.words + ". " + what(proc)
                        : "OUTPUT: " + out.words + ".", Fx.CYAN);
    }

    private static String what(In in) {
        return switch (in) {
            case MOTION_PAD -> "ON while someone stands on the glowing pad.";
            case LIGHT_SENSOR -> "ON in daylight (it is night now).";
            case PARCEL_SCALE -> "ON while a parcel is on the scale.";
        };
    }

    private static String what(Proc p) {
        return switch (p) {
            case PASS -> "The output gets the same signal.";
            case FLIP -> "ON becomes OFF and OFF becomes ON.";
            case WAIT -> "The output gets the signal 3 seconds later.";
        };
    }

    // ---- the test ---------------------------------------------------------

    private static void start(ServerPlayer p,
                              ServerLevel level) {
        var pp = ProgressStore.player(p.getUUID());
        // Either the player or the world having the door blocks a new run, so nothing is rewritten
        // after completion.
        if (pp.completed("C07") || doorWorks()) {
            Fx.tag(p, "C07", "The door already works: you finished "
                    + "the Signal Relay. Next: press M for your objective.",
                    Fx.OK);
            return;
        }
        // Checked before any state is set, so an unloaded hall never leaves a half-started run.
        if (!loaded(level)) {
            Fx.bar(p, "The sorting hall is still loading. Try again in a moment.", Fx.AMBER);
            return;
        }
        // tick() picks the run up on the next server tick through runner and scene.
        runner = p;
        pp.addAttempt("C07");
        // Paired with Missions.Running.end in endRun and reset.
        Missions.Running.begin("C07");
        beginScene(level, 1);
        Fx.click(p, City.C07_TEST.pos());
        Fx.bar(p, "TEST: 3 scenes of 5 seconds. Watch the door, the bell and the lamp.", Fx.AMBER);
    }

    /**
     * Resets the per-scene state; prevSignal starts false, so a signal already on at tick 0 counts
     * as a rising edge and, with BELL, rings at the start of the scene.
     */
    private static void beginScene(ServerLevel level, int n) {
        scene = n;
        t = 0;
        firstOpen = -1;
        prevSignal = false;
        // Clear what the previous scene left in the hall.
        paintOutputs(level, false);
        setParcel(level, false);
        removeCourier();
        if (n == 2) spawnCourier(level, City.C07_BOT_START);
        status = "SCENE " + n + " OF 3: " + SCENES[n];
        Holograms.set("c07_board", board());
    }

    // ---- the machine (pure, so it is verifiable by simulation) ------------

    /**
     * The input's reading in a scene at a tick. The light sensor
     * never turns on: it is night.
     */
    static boolean input(In in, int scene, int tick) {
        // Scene 1 never turns any input on, scene 2 turns the motion pad on at ARRIVE and scene 3
        // the parcel scale at ARRIVE, so each scene checks one case.
        return switch (in) {
            case MOTION_PAD -> scene == 2 && tick >= ARRIVE;
            case LIGHT_SENSOR -> false;
            case PARCEL_SCALE -> scene == 3 && tick >= ARRIVE;
        };
    }

    /** The signal after the processor. */
    static boolean signal(In in, Proc pr, int scene, int tick) {
        // FLIP of an input that is off opens the door at tick 0, so any FLIP setting with DOOR
        // fails scene 1 at once.
        return switch (pr) {
            case PASS -> input(in, scene, tick);
            case FLIP -> !input(in, scene, tick);
            // Before WAIT_TICKS there is no earlier reading, so the signal is off; the motion pad
            // under WAIT first reads on at tick 80.
            case WAIT -> tick >= WAIT_TICKS
                    && input(in, scene, tick - WAIT_TICKS);
        };
    }

    /**
     * With BELL or LAMP the door never opens, so scene 2 fails as "stayed shut".
     */
    static boolean doorOpen(In in, Proc pr, Out out, int scene, int tick) {
        return out == Out.DOOR && signal(in, pr, scene, tick);
    }

    /**
     * Scene 2 passes if the door first opens no earlier than the
     * courier's arrival and at most a second after it; the other
     * scenes pass only if the door never opens.
     */
    static boolean scenePasses(int scene, int firstOpenTick) {
        // First open at 20 or 40 passes, at 41 or -1 fails; for scenes 1 and 3 any open tick
        // fails.
        return scene == 2
                ? firstOpenTick >= ARRIVE && firstOpenTick <= ARRIVE + LATE
                : firstOpenTick < 0;
    }

    /**
     * Scans ticks 0 to 99 with the same doorOpen tick() uses, so it finds what the live run would
     * record in firstOpen.
     */
    private static int firstOpenTick(In in, Proc pr, Out out, int scene) {
        for (int i = 0; i < SCENE_TICKS; i++) {
            if (doorOpen(in, pr, out, scene, i)) return i;
        }
        return -1;
    }

    /** Simulation: 0 = passed, 1..3 = the failing scene. */
    public static int simulate(In in, Proc pr, Out out) {
        // Scenes are checked in the order the live test runs them; tracing all 27 settings, only
        // MOTION_PAD, PASS, DOOR passes every scene.
        for (int sc = 1; sc <= 3; sc++) {
            if (!scenePasses(sc, firstOpenTick(in, pr, out, sc))) return sc;
        }
        return 0;
    }

    /** Why a scene failed, in the relay's own vocabulary. */
    static String why(int scene, int firstOpenTick) {
        // Scene 2 is told apart by when the door first opened: never, before ARRIVE, or after it.
        if (scene == 2) {
            if (firstOpenTick < 0) {
                return "Scene 2, a courier walks up. EXPECTED: the door opens. "
                        + "OBSERVED: it stayed shut, so the courier waited outside.";
            }
            if (firstOpenTick < ARRIVE) {
                return "Scene 2, a courier walks up. EXPECTED: shut until the "
                        + "courier arrives. OBSERVED: open before anyone was there.";
            }
            // Late seconds are rounded: first open at 80 gives (80 - 20) / 20.0 = 3.0, shown as "3
            // s".
            return "Scene 2, a courier walks up. EXPECTED: open within 1 s. "
                    + "OBSERVED: open " + String.format(Locale.ROOT, "%.0f",
                    (firstOpenTick - ARRIVE) / 20.0)
                    + " s after the courier arrived: the signal came late.";
        }
        // Scenes 1 and 3 can only fail by opening; the scene text is SCENES lowercased.
        return "Scene " + scene + ", " + SCENES[scene].toLowerCase(
                Locale.ROOT)
                + ". EXPECTED: the door stays shut. OBSERVED: it opened"
                + (scene == 3 ? " for a parcel, not for a courier." : " with nobody there.");
    }

    // ---- the tick ---------------------------------------------------------

    private static void tick(MinecraftServer server) {
        // The hall is always looked up in the overworld.
        ServerLevel level = server.overworld();
        // The deferred idle paint, once progress is loaded.
        if (idlePending && ProgressStore.loaded()) {
            // Cleared only once progress is loaded, because board and sign both depend on
            // doorWorks.
            idlePending = false;
            Holograms.set("c07_board", board());
            Holograms.set("c07_door_sign", doorSign());
        }
        // Idle: once fixed, the door opens for any player around the pad.
        if (scene < 0) {
            // A repaint left by a finished run goes first, once the
            // hall is loaded.
            if (repaintPending && CityState.c07DesksWorld() && paintWorld(level)) {
                repaintPending = false;
            } else if (server.getTickCount() % 4 == 0) {
                // Checked every fourth tick; with a hold of 5 the door shuts on the fifth check
                // after the last player leaves, about 20 ticks later.
                autoDoor(level);
            }
            return;
        }
        ServerPlayer p = runner;
        // A runner who leaves or a hall that unloads ends the run without a result.
        if (p == null || p.isRemoved() || p.hasDisconnected()
                || !loaded(level)) { endRun(); return; }

        // Both come from the pure functions at t, so the live run matches simulate for the same
        // setting.
        boolean sig = signal(in, proc, scene, t);
        boolean drawnOpen = doorOpen(in, proc, out, scene, t);
        // Only the first open tick is kept; later closes and reopens don't change it.
        if (drawnOpen && firstOpen < 0) firstOpen = t;

        // Painted every tick; setBlock skips blocks already in the wanted state.
        paintOutputs(level, sig);
        // The bell on the RISING edge: once, not twenty a second.
        if (sig && !prevSignal && out == Out.BELL) {
            Fx.sound(p, City.C07_BELL, SoundEvents.BELL_BLOCK, 1f, 1f);
        }
        prevSignal = sig;
        // The parcel lands on the scale when scene 3 reaches ARRIVE.
        if (scene == 3 && t == ARRIVE) setParcel(level, true);
        // moveCourier reads firstOpen, which was set just above for this tick.
        if (scene == 2) moveCourier(drawnOpen);

        // Board readout, updated 4 times a second.
        if (t % 5 == 0) {
            status = "SCENE " + scene + " OF 3: " + SCENES[scene]
                    + "\nINPUT " + in.words + ": "
                    + (input(in, scene, t) ? "ON" : "off")
                    + "  >  " + proc.words + ": " + (sig ? "ON" : "off")
                    + "  >  " + out.words + ": "
                    + (out == Out.DOOR ? (drawnOpen ? "OPEN" : "shut")
                            : (sig ? "ON" : "off"));
            Holograms.set("c07_board", board());
        }

        // Ticks 0 to 99 are judged; the scene is decided when t reaches SCENE_TICKS.
        if (++t < SCENE_TICKS) return;
        var pp = ProgressStore.player(p.getUUID());
        // A failure stores why as the player's trace, shows it, ends the run and pushes the
        // player's state.
        if (!scenePasses(scene, firstOpen)) {
            String why = why(scene, firstOpen);
            pp.setTrace("C07", why);
            status = "STOPPED AT SCENE " + scene + ": see the CODE tab (M)";
            Fx.bad(p, City.C07_TEST.pos());
            Fx.tag(p, "C07", why + " Change INPUT, PROCESS or OUTPUT and TEST again.", Fx.WARN);
            endRun();
            CyberNetwork.push(p);
            return;
        }
        // Scenes 1 and 2 chain straight into the next scene on the same tick, with t reset by
        // beginScene.
        if (scene < 3) {
            Fx.good(p, City.C07_TEST.pos());
            beginScene(level, scene + 1);
            return;
        }
        // status is set before endRun; the idle repaint that follows shows the TESTED line because
        // complete has by then set the world property.
        status = "PASSED: all 3 scenes";
        endRun();
        complete(level, p, pp);
    }

    private static void complete(ServerLevel level,
                                 ServerPlayer p, PlayerProgress pp) {
        // Keeps a second completion from rewriting the trace and world property.
        if (pp.completed("C07")) return;
        pp.complete("C07");
        pp.setTrace("C07", "INPUT " + in.words + ", PROCESS " + proc.words
                + ", OUTPUT " + out.words
                + ": shut for nobody and for a parcel, open within 1 s for the courier.");
        // The WORLD remembers it works: that one property drives the
        // door, the sign and the next visit.
        ProgressStore.world().addProperty("courierDoor", true);
        // The new world property has to be marked for saving so the door still works after a
        // restart.
        ProgressStore.markDirty();

        // The reward is granted only once.
        if (pp.grant("c07_complete")) {
            // The reward, message and module unlock sit inside the grant, so all three happen
            // together or not at all.
            Reward.mission(p, Missions.C07,
                    "A sensor feeds a rule, the rule moves a door: "
                            + "INPUT, PROCESS, OUTPUT.",
                    "Automatic Door module (M > BUILD)", City.C07_TEST.pos());

            Fx.tag(p, "YOU WON",
                    "AUTOMATIC DOOR for your plot (M, then BUILD). "
                            + "The courier bay is open: step on the pad. "
                            + "NEXT: the Testing Yard by AMPERE TOWER. "
                            + "Follow the top bar.", Fx.CYAN);
            pp.unlockModule("auto_door");
        }
        // Pushed even when the reward was already granted, so the new trace and completion reach
        // the player.
        CyberNetwork.push(p);
    }

    /** QA: runs the automatic door for one player only. */
    public static void autoDoorQa(ServerLevel level,
                                  ServerPlayer qa) {
        // Shares autoHold and doorShownOpen with the idle loop, so a QA call and the idle tick
        // affect the same door.
        autoDoor(level, List.of(qa));
    }

    /** The automatic door, for every player in the level. */
    private static void autoDoor(ServerLevel level) {
        autoDoor(level, level.players());
    }

    private static void autoDoor(ServerLevel level,
                                 List<? extends ServerPlayer> watchers) {
        // Nothing happens before the mission is done or while the hall is unloaded.
        if (!doorWorks() || !loaded(level)) return;
        // A few ticks of hold keep the door from flickering shut
        // while a player crosses the pads and the doorway.
        boolean standing = false;
        // One player in any of the three zones is enough to keep the door open.
        for (var player : watchers) {
            Vec3 pos = player.position();
            if (City.C07_PAD_FRONT.contains(pos)
                    || City.C07_PAD_BACK.contains(pos)
                    || City.C07_DOORWAY.contains(pos)) {
                standing = true;
                break;
            }
        }
        // A hold of 5 becomes 4, 3, 2, 1 on the next empty checks, and the door shuts when it
        // reaches 0.
        if (standing) autoHold = 5;
        else if (autoHold > 0) autoHold--;
        boolean open = autoHold > 0;
        // doorShownOpen is also written by runs and paintWorld, so the first idle check compares
        // against what was last painted.
        if (open == doorShownOpen) return;
        setDoor(level, open);
        // A null player sends the sound to everyone near the first door block.
        level.playSound(null, City.C07_DOOR.get(0),
                open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.7f, 1.2f);
    }

    // ---- the world ---------------------------------------------------------

    private static void paintOutputs(ServerLevel level, boolean signal) {
        // Door and lamp follow the same signal; the bell is sound only and rings in tick().
        setDoor(level, out == Out.DOOR && signal);
        setBlock(level, City.C07_LAMP,
                CyberBlocks.state(out == Out.LAMP && signal ? BlockSpec.NEON_AMBER
                        : BlockSpec.SIGN_BACKING));
    }

    private static void setDoor(ServerLevel level, boolean open) {
        // Open means air in every door position, shut means light-gray stained glass.
        BlockState s = open ? Blocks.AIR.defaultBlockState()
                : Blocks.STAINED_GLASS.pick(DyeColor.LIGHT_GRAY).defaultBlockState();
        for (BlockPos q : City.C07_DOOR) setBlock(level, q, s);
        doorShownOpen = open;
    }

    private static void setParcel(ServerLevel level, boolean on) {
        // The parcel is shown as a barrel on the scale position.
        setBlock(level, City.C07_PARCEL,
                on ? Blocks.BARREL.defaultBlockState() : Blocks.AIR.defaultBlockState());
    }

    /** setBlock with update=2 only on an actual change. */
    private static void setBlock(ServerLevel level, BlockPos p, BlockState s) {
        // The equality check skips unchanged blocks, so painting every tick costs nothing; flag 2
        // sends the change to clients without neighbour updates.
        if (level.getBlockState(p).equals(s)) return;
        level.setBlock(p, s, Block.UPDATE_CLIENTS);
    }

    private static void moveCourier(boolean open) {
        if (courier == null || courier.isRemoved()) return;
        Vec3 pos;
        // Until ARRIVE the courier walks from start to pad, halfway at t = 10; then it waits if
        // the door never opened, or walks on to the end over 30 ticks from firstOpen, clamped at
        // 1: first open 20 and t = 35 gives 0.5.
        if (t <= ARRIVE) {
            pos = City.C07_BOT_START.lerp(City.C07_BOT_PAD, t / (double) ARRIVE);
        } else if (firstOpen < 0) {
            // The door stayed shut: the courier waits on the pad.
            pos = City.C07_BOT_PAD;
        } else {
            pos = City.C07_BOT_PAD.lerp(City.C07_BOT_END,
                    Math.min(1, (t - firstOpen) / 30.0));
        }
        Vec3 v = pos; // 0.7: just over the floor
        // Lifted 0.70 above the path and always facing yaw -90.
        courier.snapTo(v.x, v.y + 0.70, v.z, -90f, 0f);
    }

    private static void spawnCourier(ServerLevel level, Vec3 pos) {
        cleanupStrayCouriers(level);
        // Strays are cleared first, so only this one tagged courier remains near the bay.
        courier = Bots.robot(level, pos, -90f, "cyber_courier");
    }

    private static void removeCourier() {
        // The field is cleared too, so a later call or the stray search never refers to a
        // discarded entity.
        if (courier != null) courier.discard();
        courier = null;
    }

    /**
     * Removes courier robots near the bay other than the current
     * one; returns how many were removed.
     */
    public static int cleanupStrayCouriers(ServerLevel level) {
        // With the pad unloaded no search is made and 0 is returned.
        if (!level.isLoaded(BlockPos.containing(City.C07_BOT_PAD))) return 0;
        int removed = 0;
        // The box spans the courier's path grown by 8 blocks on every side, and the current
        // courier is skipped.
        for (var stray : level.getEntities((Entity) null,
                new AABB(City.C07_BOT_START, City.C07_BOT_END).inflate(8),
                e -> e.entityTags().contains("cyber_courier") && e != courier)) {
            stray.discard();
            removed++;
        }
        return removed;
    }

    /** Whether the door, the lamp, the parcel scale and the courier's path are loaded. */
    static boolean loaded(ServerLevel level) {
        // Covers every position a run paints or moves through; start, tick, autoDoor and
        // paintWorld all require it.
        return Fx.allLoaded(level, City.C07_DOOR)
                && level.isLoaded(City.C07_LAMP)
                && level.isLoaded(City.C07_PARCEL)
                && level.isLoaded(BlockPos.containing(City.C07_BOT_END));
    }

    /**
     * Puts the hall back in its idle state: courier gone, door shut,
     * lamp off, scale empty. False while a test runs or the hall is
     * not loaded.
     */
    public static boolean paintWorld(ServerLevel level) {
        // A running test owns the hall, so nothing is repainted during it.
        if (busy() || !loaded(level)) return false;
        removeCourier();
        cleanupStrayCouriers(level);
        setDoor(level, false);
        // With no hold left the door stays shut until a player is found on the pads.
        autoHold = 0;
        setBlock(level, City.C07_LAMP, CyberBlocks.state(BlockSpec.SIGN_BACKING));
        setParcel(level, false);
        Holograms.set("c07_board", board());
        Holograms.set("c07_door_sign", doorSign());
        return true;
    }

    private static void endRun() {
        scene = -1;
        runner = null;
        removeCourier();
        // Blocks are not touched here; the idle tick repaints once the hall is loaded, which also
        // covers a run ended by an error.
        repaintPending = true;
        Missions.Running.end("C07");
    }

    public static void reset() {
        in = In.LIGHT_SENSOR;
        // Clears state without touching the world; courier is only nulled because the stopping
        // hook already discarded it.
        proc = Proc.PASS;
        out = Out.DOOR;
        scene = -1;
        status = "";
        runner = null;
        courier = null;
        autoHold = 0;
        doorShownOpen = false;
        repaintPending = false;
        Missions.Running.end("C07");
    }

    /**
     * QA: summons a courier on the pad and returns whether it is one
     * that would not be saved with the world.
     */
    public static boolean qaStrayCourier(ServerLevel level) {
        // This robot is not stored in courier, so a later cleanupStrayCouriers removes it.
        var e = Bots.robot(level, City.C07_BOT_PAD, -90f, "cyber_courier");
        return e != null && !e.shouldBeSaved();
    }

    /** True while a test runs. */
    public static boolean busy() { return scene >= 0; }

    public static String setting() {
        // Enum names joined by spaces, for example "LIGHT_SENSOR PASS DOOR" at the defaults.
        return in.name() + " " + proc.name() + " " + out.name();
    }

    /** QA: is the door actually air? */
    public static boolean doorOpenNow(ServerLevel level) {
        // Only the first door block is checked; setDoor writes all of them to the same state.
        return level.getBlockState(City.C07_DOOR.get(0)).isAir();
    }
}
