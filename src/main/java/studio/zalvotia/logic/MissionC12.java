/*
 * Runs a two-part redstone proof in the player's plot and, once it passes, marks the district as
 * proven and repaints the plot's border blocks. prove scans the plot for triggers, levers and dark
 * lamps. A server tick handler then steps through the stages: it waits for a new trigger press
 * after the lamps have been dark for DARK_BEFORE ticks, then watches the lamps for WINDOW ticks
 * and records the tick each one first lit. Proof 1 is checked by checkOn, and judge compares it
 * with proof 2. All state is static and shared by every player, so one run at a time exists, owned
 * by runner. Block changes reported to plotChanged or plotMaybeChanged restart the run from proof
 * 1 once the plot is quiet.
 */
package studio.zalvotia.logic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * C12  DISTRICT CONTROLLER: BUILD YOUR DISTRICT.
 *
 * An EVENT, a CONDITION and a SEQUENCE, built by the player in their plot. The
 * player PROVES it by running their own program twice:
 *   PROOF 1  KEY ON   -> the lamps light ONE BY ONE after the button press (a
 *                        sequence, not all at once)                          PASS
 *   PROOF 2  KEY OFF  -> press the same button again: NO lamp lights         PASS
 * Then the District Flag unlocks and the plot is painted YOUR DISTRICT: the
 * magenta post tops, rods and edge lights are swapped for their cyan versions.
 */
public final class MissionC12 {
  private MissionC12() {}

  /**
   * A passing run moves IDLE, WAIT_ON, WATCH_ON, WAIT_OFF, WATCH_OFF and ends back at IDLE through
   * end. A voided watch drops back to its own wait stage, a plot change returns to WAIT_ON, and
   * any failure returns to IDLE.
   */
  public enum Stage { IDLE, WAIT_ON, WATCH_ON, WAIT_OFF, WATCH_OFF }

  private static Stage stage = Stage.IDLE;
  /**
   * The player who started the run and the only one allowed to stop it. The tick ends the run if
   * this player is removed or disconnected, and end resets it to null.
   */
  private static ServerPlayer runner;

  /** Buttons and pressure plates in the player's plot. */
  private static final List<BlockPos> TRIGGERS = new ArrayList<>();
  /**
   * Filled by scan in x, z, y order and cleared by end. The order decides which differing lever
   * judge picks.
   */
  private static final List<BlockPos> LEVERS = new ArrayList<>();
  /**
   * Only lamps that were dark during the scan. Lamps that were already lit are never watched.
   */
  private static final List<BlockPos> LAMPS = new ArrayList<>();
  /**
   * Each trigger's down state from the previous check. begin seeds it, so a trigger already held
   * down when a stage starts does not count as a new press.
   */
  private static final Map<BlockPos, Boolean> TRIG_PREV = new LinkedHashMap<>();

  /** Lamps watched in the current run: first lit tick (1 = the first tick after the press). */
  private static Map<BlockPos, Integer> lit = new LinkedHashMap<>();
  /**
   * Lever states captured at the moment of the press. Every watch tick compares against this
   * snapshot, and any difference voids the try.
   */
  private static Map<BlockPos, Boolean> leversAtPress = Map.of();
  /** The PROOF 1 result, waiting for PROOF 2 (same button). Carries
   *  WHICH kind of button started it, for the success message. */
  private static Run runOn;
  /** The trigger that started this run. */
  private static BlockPos pressed;

  /**
   * Game time since every watched lamp has been dark, or -1 while any of them is lit.
   */
  private static long darkSince = -1;
  /**
   * Ticks since the accepted press during a watch stage. It is 1 on the first tick after the
   * press.
   */
  private static int t;
  /**
   * Counts ticks spent waiting for a press, and also ticks spent waiting for the plot to load.
   * Both are compared against WAIT_LIMIT.
   */
  private static int waited;
  /**
   * Set when a plot change is detected during a run. The tick then waits for quiet, rescans and
   * restarts from proof 1.
   */
  private static boolean plotDirty;
  /**
   * Set during a watch when a lever moves or a different trigger is pressed. The try is then
   * repeated instead of judged.
   */
  private static boolean voided;

  /**
   * Set at server start. The idle tick retries paintWorld until it returns true, which needs
   * loaded progress and loaded border blocks.
   */
  private static boolean repaintPending;
  /**
   * Requests a single board redraw once ProgressStore reports it is loaded.
   */
  private static boolean idlePending;
  /**
   * Evidence text of the passing proof, shown on the board. paintWorld restores it from the
   * districtProof world property when it is empty.
   */
  private static String lastProof = "";

  /**
   * All timings count server ticks at 20 per second, so 80 ticks is 4 seconds.
   */
  public static final int WINDOW = 80;      // 4 s measured from the button press
  /** Every lamp must be dark this long before a press counts. */
  public static final int DARK_BEFORE = 30; // 1.5 s
  /**
   * 1200 ticks is 60 seconds. It caps both the wait for a press and the wait for the plot to load.
   */
  public static final int WAIT_LIMIT = 1200;
  /** Proof 1 lights its first lamp within 2 s of the press. */
  public static final int FIRST_LIMIT = 40;
  /**
   * These caps are checked by scan only after every required part is present. Going over either
   * cap refuses the run.
   */
  public static final int MAX_TRIGGERS = 16;
  public static final int MAX_LAMPS = 64;

  /** One measured run: who fired, which lamps lit, what the levers were set to. */
  public record Run(BlockPos trigger, Map<BlockPos, Integer> firstLit, Map<BlockPos, Boolean> levers,
      String kind) {
    /** A run whose trigger kind defaults to a button. */
    public Run(BlockPos trigger, Map<BlockPos, Integer> firstLit, Map<BlockPos, Boolean> levers) {
      // Lets callers build a Run without naming the trigger kind.
      this(trigger, firstLit, levers, "button");
    }
  }

  /**
   * Defines both holograms, hooks the per-tick handler and hooks the server start and stop events.
   * Each call adds another tick listener.
   */
  public static void register() {
    Holograms.defineFixed("c12_board", City.C12_BOARD, 260, 0xC0101720, 0.62f, City.C12_BOARD_YAW, board(""));
    Holograms.define("c12_example", City.C12_EXAMPLE_LABEL, 220, 0xA0101720, 0.75f,
        Fx.text("EXAMPLE: EVENT + CONDITION + SEQUENCE\n", Fx.MAGENTA)
            .append(Fx.text("Press its BUTTON (left). Flip its KEY lever (right of the gate) and press again.\n"
                + "Signal path: BUTTON -> KEY GATE -> LAMP CHAIN", Fx.PALE)));

    // A runtime exception in a tick is logged and the run is ended, so a bad state is not hit
    // again on every following tick.
    ServerTickEvents.END_SERVER_TICK.register(s -> {
      try {
        tick(s);
      } catch (RuntimeException e) {
        ZalvoTia.LOG.error("C12 tick", e);
        end();
      }
    });
    // Static fields outlive a server within the same process, so stopping clears the run, the
    // pending flags and the proof text.
    ServerLifecycleEvents.SERVER_STOPPED.register(s -> reset());
    // At start, progress and chunks may not be ready yet, so the board redraw and the world
    // repaint are left for the tick to retry.
    ServerLifecycleEvents.SERVER_STARTED.register(s -> {
      idlePending = true;
      repaintPending = true;
    });
  }

  /** True once the player has proven their district; drives the world paint. */
  public static boolean districtOn() {
    // Reads false until ProgressStore is loaded, whatever the stored flag says.
    return ProgressStore.loaded() && PlayerProgress.bool(ProgressStore.world(), "districtOn", false);
  }

  // ---- the PROOF --------------------------------------------------------------

  /** Proof 1: the KEY is ON and the button lights the lamps one after another. */
  public static String checkOn(Run on) {
    // The checks run in a fixed order and the first failure is the message returned. A null return
    // means proof 1 passed.
    if (on.firstLit().isEmpty()) {
      return "PROOF 1 (key ON): no lamp lit. Is your KEY ON? Then follow the wire from your "
          + "button through the KEY GATE to the lamps and look for a gap.";
    }
    // The smallest first-lit tick, so the earliest lamp. With lamps first lit at 4 and 12 this
    // gives 4. The fallback 0 is never reached because the map is not empty here.
    int earliest = on.firstLit().values().stream().min(Integer::compare).orElse(0);
    // For example, an earliest lamp at tick 50 is above the 40-tick limit and reads as "2.5 s
    // after the press".
    if (earliest > FIRST_LIMIT) {
      return "PROOF 1: the first lamp lit " + secs(earliest) + " after the press. It must light "
          + "within 2 seconds: use fewer repeaters, or shorter delays, before the first lamp.";
    }
    if (on.firstLit().size() < 2) {
      return "PROOF 1: only one lamp lit. A SEQUENCE needs two or more lamps, one after another.";
    }
    // Counts distinct first-lit ticks. Lamps at 4 and 4 give one distinct moment and fail. Lamps
    // at 4 and 8 give two and pass.
    if (new TreeSet<>(on.firstLit().values()).size() < 2) {
      return "PROOF 1: " + on.firstLit().size() + " lamps lit at the same moment, "
          + secs(earliest) + " after the press. Put a DELAY (a repeater) between them so they"
          + " light one after another.";
    }
    return null;
  }

  /**
   * Proof 1 must pass (checkOn) and proof 2 must show the same button, a lever
   * flipped, and no lamps. Succeeds on both a working AND condition
   * (on -> lit, off -> dark) and a working NOT (on -> dark, off -> lit).
   */
  public static Verdict judge(Run on, Run off) {
    // checkOn is repeated here, so judge never passes a proof 1 that failed.
    String first = checkOn(on);
    if (first != null) return new Verdict(false, first, "");
    // Compares trigger positions, so pressing a different button or plate fails, even one of the
    // same kind.
    if (!off.trigger().equals(on.trigger())) {
      return new Verdict(false,
          "PROOF 2 used a different button. Press the same button as in proof 1.", "");
    }
    // the condition: any lever that moved between the two proofs
    BlockPos key = null;
    boolean whenOn = false;
    // Finds the first lever, in scan order, whose state differs between the two runs. A lever
    // missing from proof 2's map is skipped. whenOn holds the lever's state during proof 1, so
    // true means the lamps lit with the lever on.
    for (Map.Entry<BlockPos, Boolean> l : on.levers().entrySet()) {
      Boolean now = off.levers().get(l.getKey());
      if (now != null && now.booleanValue() != l.getValue()) { key = l.getKey(); whenOn = l.getValue(); break; }
    }
    if (key == null) {
      return new Verdict(false, "Nothing changed between the two proofs: no lever is different. "
          + "Switch your KEY lever OFF before proof 2.", "");
    }
    // Proof 2 must light nothing at all. Even one lamp fails it.
    if (!off.firstLit().isEmpty()) {
      return new Verdict(false, "PROOF 2 (key OFF): " + off.firstLit().size()
          + (off.firstLit().size() == 1 ? " lamp" : " lamps") + " lit anyway. Your KEY is OFF, "
          + "so the lamps are not wired through it: wire them from the KEY GATE's OUT torch.", "");
    }
    List<Integer> ticks = new ArrayList<>(new TreeSet<>(on.firstLit().values()));
    StringBuilder seq = new StringBuilder();
    int shown = 0;
    for (Map.Entry<BlockPos, Integer> e : on.firstLit().entrySet().stream()
        .sorted(Map.Entry.comparingByValue()).toList()) {
      if (shown++ == 4) { seq.append(", ..."); break; }
      seq.append(shown == 1 ? "lamp " : ", lamp ").append(shown)
          .append(shown == 1 ? " lit at " : " at ").append(secs(e.getValue()));
    }
    // both shapes of condition (AND and NOT) are described
    String keyLine = whenOn
        ? "lever at " + at(key) + ": ON, the lamps lit; OFF, nothing lit"
        : "lever at " + at(key) + ": OFF, the lamps lit; ON, nothing lit. "
            + "That is an IF NOT (light only if the lever is NOT on), and it counts too";
    // Picks the wording for the two shapes of condition: lamps lit with the lever ON, or lamps lit
    // with it OFF.
    String condLine = (whenOn
        ? "KEY lever ON = the lamps light. KEY lever OFF = nothing happens"
        : "KEY lever OFF = the lamps light. KEY lever ON = nothing happens. "
            + "That is an IF NOT, and it counts too");
    // This text becomes the stored proof. For three lamps first lit at ticks 4, 8 and 12 the last
    // line reads "3 lamps lit one after another (3 different moments)".
    String evidence = "EVENT: you pressed your " + on.kind() + ".\n"
        + "CONDITION: " + condLine + ".\n"
        + "SEQUENCE: after the press, " + on.firstLit().size() + " lamps lit one after another ("
        + ticks.size() + " different moments).";
    // The proof text in this Verdict is what complete stores as the trace and as world state.
    return new Verdict(true, "An event, a condition and a sequence: proven.", evidence);
  }

  /** The outcome of a proof: pass, the reason, and the proof text. */
  public record Verdict(boolean pass, String why, String proof) {}

  /**
   * Divides by 20 ticks per second and keeps one decimal. Locale.ROOT keeps a dot as the
   * separator, so 30 ticks gives "1.5 s".
   */
  static String secs(int ticks) {
    return String.format(Locale.ROOT, "%.1f s", ticks / 20.0);
  }

  /** A position as its x and z coordinates. */
  static String at(BlockPos p) {
    // Leaves out y. A null position gives "?".
    return p == null ? "?" : "x " + p.getX() + ", z " + p.getZ();
  }

  // ---- the station ------------------------------------------------------------

  private static Component board(String line) {
    // Builds the station board. Its content depends on districtOn and on the current stage, so
    // callers pass the status line to show.
    MutableComponent c = Fx.text("C12  DISTRICT CONTROLLER: prove your program\n", Fx.CYAN);
    // After a pass and with no run active, the board shows the stored proof and ignores line.
    if (districtOn() && stage == Stage.IDLE) {
      c.append(Fx.text("YOUR DISTRICT: built and proven\n", Fx.OK));
      String proof = lastProof.isEmpty() ? "Keep building: the plot is yours." : lastProof;
      return c.append(Fx.text(proof, Fx.PALE));
    }
    c.append(Fx.text("Build in your plot: an EVENT (a button), a CONDITION (a KEY lever) and a "
        + "SEQUENCE (lamps one after another).\n", Fx.PALE));
    c.append(Fx.text("Then PROVE IT: proof 1 with the key ON, proof 2 with the key OFF. "
        + "How it looks does not matter.\n", Fx.AMBER));
    // The colour comes from the line's prefix: proof and watching lines get the highlight colour,
    // "Found" lines and the empty default stay neutral, and every other line gets the error
    // colour.
    c.append(Fx.text(line.isEmpty() ? "Press PROVE IT (or M > BUILD > PROVE)." : line,
        line.startsWith("PROOF") || line.startsWith("WATCHING") ? Fx.AMBER
            : line.startsWith("Found") ? Fx.PALE : line.isEmpty() ? Fx.PALE : Fx.WARN));
    return c;
  }

  // ---- presses ----------------------------------------------------------------

  public static void press(ServerPlayer player, City.Station station, ServerLevel level) {
    // Presses on any other station passed here are ignored.
    if (station == City.C12_PROVE) prove(player);
    else if (station == City.C12_STOP) stop(player);
  }

  /**
   * Only describes the example. It reads the example key lever, and every station other than the
   * key is treated as its button.
   */
  public static void example(ServerPlayer player, City.Station station, ServerLevel level) {
    boolean keyOn = CityState.leverOn(level, City.C12X_KEY.pos());
    if (station == City.C12X_KEY) {
      Fx.bar(player, "Example KEY is " + (keyOn
          ? "ON: the next button press lights the lamps one by one."
          : "OFF: a button press will light nothing."), Fx.CYAN);
    } else {
      Fx.bar(player, "Example button pressed: an EVENT. "
          + (keyOn ? "The KEY is ON, so the three lamps light one after another."
              : "The KEY is OFF, so nothing lights: that is the CONDITION."), Fx.CYAN);
    }
  }

  public static void prove(ServerPlayer player) {
    // The guards run in order, and the first refusal tells the player why nothing started.
    if (!Missions.available(player, Missions.C12)) return;
    PlayerProgress pp = ProgressStore.player(player.getUUID());
    if (pp.completed("C12") || districtOn()) {
      Fx.tag(player, "C12", "Your district is already proven. Keep building: the plot is yours.", Fx.OK);
      return;
    }
    // Only one run exists server-wide. A second player is turned away, and the runner gets the
    // current step repeated.
    if (stage != Stage.IDLE) {
      if (runner != null && runner != player) {
        Fx.bar(player, "Another proof is running. Try again in a moment.", Fx.AMBER);
        return;
      }
      Fx.bar(player, "The proof is already running: " + stageText(), Fx.AMBER);
      return;
    }
    if (!Protection.ownsPlot(player)) {
      Fx.bar(player, "This plot belongs to another player: the proof uses the plot you own.", Fx.AMBER);
      return;
    }
    if (!nearPlot(player)) {
      Fx.bar(player, "Go to your plot behind the Maker Hall first: the proof watches the plot "
          + "while you press your button.", Fx.AMBER);
      return;
    }
    if (!plotLoaded(player.level())) {
      Fx.bar(player, "Your plot is still loading. Try again in a moment.", Fx.AMBER);
      return;
    }
    // runner must be set before scan, because a refused scan calls end, which clears runner and
    // the mission state.
    pp.setActive("C12");
    runner = player;
    if (!scan(player.level(), player)) {
      end();
      return;
    }
    // An attempt is counted only after the scan has accepted the plot.
    pp.addAttempt("C12");
    // Cleared before begin, since begin reads runOn to decide which trigger to keep.
    runOn = null;
    begin(Stage.WAIT_ON, player.level());
    Missions.Running.begin("C12");
    Fx.click(player, City.C12_PROVE.pos());
    CyberNetwork.push(player);
  }

  public static void stop(ServerPlayer player) {
    if (stage == Stage.IDLE) {
      Fx.bar(player, "No proof is running.", Fx.PALE);
      return;
    }
    if (runner != null && runner != player) {
      Fx.bar(player, "This proof belongs to another player.", Fx.AMBER);
      return;
    }
    // end runs first, so the board below is drawn for the idle stage with the stop message as its
    // line.
    end();
    Holograms.set("c12_board", board("Proof stopped. Press PROVE IT to start again."));
    Fx.bar(player, "Proof stopped. Nothing in your plot was changed.", Fx.PALE);
    CyberNetwork.push(player);
  }

  // ---- tamper detection -------------------------------------------------------

  /** A block in the plot changed: a running proof starts again. */
  public static void plotChanged() {
    // Only matters during a run. Resetting quietSince restarts the 10-tick quiet period from the
    // next tick.
    if (stage != Stage.IDLE) {
      plotDirty = true;
      quietSince = -1;
    }
  }

  /** A possible change in the plot: compared with the world on the next tick. */
  public static void plotMaybeChanged(BlockPos pos, BlockState state) {
    // Holds at most 64 reports per tick, and any beyond that are dropped. The position is copied
    // with immutable so later changes by the caller do not move the key. The next tick compares
    // each stored state with the world.
    if (stage != Stage.IDLE && MAYBE.size() < 64) MAYBE.put(pos.immutable(), state);
  }

  private static final Map<BlockPos, BlockState> MAYBE = new LinkedHashMap<>();
  /**
   * Game time at which the current burst of plot changes was first seen, or -1 when there is none.
   */
  private static long quietSince = -1;
  /**
   * Stops the restart message from repeating while a burst of changes is still settling.
   */
  private static boolean announced;

  /**
   * Accepts positions from 24 blocks before the plot's low edge to 25 blocks past its high edge,
   * on x and z only. Height is ignored.
   */
  static boolean nearPlot(ServerPlayer p) {
    var plot = City.PLOT;
    return p.getX() >= plot.x0() - 24 && p.getX() <= plot.x1() + 25
        && p.getZ() >= plot.z0() - 24 && p.getZ() <= plot.z1() + 25;
  }

  /**
   * Samples one position per 16 blocks at y 64, clamped to the plot's far edge. The bound of x1 +
   * 15 makes sure the last partial chunk is sampled. For x0 = 0 and x1 = 20, the samples are x =
   * 0, 16, and 32 clamped to 20.
   */
  static boolean plotLoaded(ServerLevel level) {
    var plot = City.PLOT;
    for (int x = plot.x0(); x <= plot.x1() + 15; x += 16) {
      for (int z = plot.z0(); z <= plot.z1() + 15; z += 16) {
        if (!level.isLoaded(new BlockPos(Math.min(x, plot.x1()), 64, Math.min(z, plot.z1())))) return false;
      }
    }
    return true;
  }

  // ---- scan & proof -----------------------------------------------------------

  private static boolean scan(ServerLevel level, ServerPlayer player) {
    // Rebuilds all three lists from scratch, so a rescan after a plot change only sees the current
    // blocks.
    TRIGGERS.clear();
    LEVERS.clear();
    LAMPS.clear();
    int litLamps = 0;
    int buttons = 0;
    int plates = 0;
    var plot = City.PLOT;
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int x = plot.x0(); x <= plot.x1(); x++) {
      for (int z = plot.z0(); z <= plot.z1(); z++) {
        for (int y = plot.y0(); y <= plot.y1(); y++) {
          BlockState s = level.getBlockState(m.set(x, y, z));
          // Air is skipped up front, which avoids the block checks for most of the plot's cells.
          if (s.isAir()) continue;
          // Trigger checks come before the lever check, and each trigger is counted as a button
          // or, otherwise, a plate for the summary.
          if (isTrigger(s)) {
            TRIGGERS.add(m.immutable());
            if (s.getBlock() instanceof ButtonBlock) buttons++; else plates++;
          } else if (s.getBlock() instanceof LeverBlock) {
            LEVERS.add(m.immutable());
          } else if (s.is(Blocks.REDSTONE_LAMP)) {
            // lamps that are already lit are counted apart and not watched
            if (s.getValue(BlockStateProperties.LIT)) litLamps++; else LAMPS.add(m.immutable());
          }
        }
      }
    }
    PlayerProgress pp = ProgressStore.player(player.getUUID());
    // The plurals follow the counts except for lamps. Only dark lamps are listed, and lit ones are
    // noted separately.
    String summary = "Found in your plot: " + buttons + (buttons == 1 ? " button, " : " buttons, ")
        + plates + (plates == 1 ? " pressure plate, " : " pressure plates, ")
        + LEVERS.size() + (LEVERS.size() == 1 ? " lever, " : " levers, ")
        + LAMPS.size() + " dark lamps"
        + (litLamps > 0 ? " (" + litLamps + " lit lamps are not counted)" : "") + ".";
    // the first missing or excessive part is reported
    String need = TRIGGERS.isEmpty()
        ? " Missing: a trigger (a button or a pressure plate) for the EVENT."
        : LEVERS.isEmpty()
            ? " Missing: a lever for the CONDITION (the KEY GATE has one built in)."
            : LAMPS.size() < 2
                ? " Missing: at least two dark lamps for the SEQUENCE (a LAMP CHAIN has three, "
                    + "or take lamps and repeaters from SUPPLIES)."
                : TRIGGERS.size() > MAX_TRIGGERS
                    ? " Too many buttons and pressure plates for a clear proof ("
                        + TRIGGERS.size() + "; at most " + MAX_TRIGGERS + "): take some away."
                    : LAMPS.size() > MAX_LAMPS
                        ? " Too many dark lamps for a clear proof ("
                            + LAMPS.size() + "; at most " + MAX_LAMPS + "): take some away."
                        : "";
    // A refused scan records the trace, updates the board, tells the player and returns false.
    // Each caller then ends the run.
    if (!need.isEmpty()) {
      pp.setTrace("C12", summary + need);
      Holograms.set("c12_board", board(summary + need));
      Fx.bad(player, player.blockPosition());
      Fx.tag(player, "C12", summary + need, Fx.WARN);
      CyberNetwork.push(player);
      return false;
    }
    // An accepted scan only tells the player what was found. The caller then starts the wait
    // stage.
    Fx.tag(player, "C12", summary, Fx.PALE);
    return true;
  }

  /**
   * A block counts as a trigger only if it has a POWERED or POWER property, because down needs one
   * of them to tell whether it is pressed.
   */
  static boolean isTrigger(BlockState s) {
    return (s.getBlock() instanceof ButtonBlock
        || s.getBlock() instanceof BasePressurePlateBlock)
        && (s.hasProperty(BlockStateProperties.POWERED) || s.hasProperty(BlockStateProperties.POWER));
  }

  /**
   * Buttons and plain plates report POWERED. Blocks with only POWER, such as weighted plates,
   * count as down at any power above 0.
   */
  static boolean down(BlockState s) {
    if (s.hasProperty(BlockStateProperties.POWERED)) return s.getValue(BlockStateProperties.POWERED);
    return s.hasProperty(BlockStateProperties.POWER) && s.getValue(BlockStateProperties.POWER) > 0;
  }

  /**
   * Checks only the watched lamps. A position that no longer holds a lamp counts as dark.
   */
  private static boolean anyLit(ServerLevel level) {
    for (BlockPos p : LAMPS) {
      BlockState s = level.getBlockState(p);
      if (s.is(Blocks.REDSTONE_LAMP) && s.getValue(BlockStateProperties.LIT)) return true;
    }
    return false;
  }

  /**
   * Positions that no longer hold a lever are left out, so the map size can shrink between
   * snapshots.
   */
  private static Map<BlockPos, Boolean> levers(ServerLevel level) {
    Map<BlockPos, Boolean> out = new LinkedHashMap<>();
    for (BlockPos p : LEVERS) {
      BlockState s = level.getBlockState(p);
      if (s.getBlock() instanceof LeverBlock) out.put(p, s.getValue(LeverBlock.POWERED));
    }
    return out;
  }

  /**
   * Starts a wait stage with fresh counters. darkSince starts at the current time if every lamp is
   * already dark, so a press can count after DARK_BEFORE ticks.
   */
  private static void begin(Stage next, ServerLevel level) {
    stage = next;
    t = 0;
    waited = 0;
    pressed = next == Stage.WAIT_OFF && runOn != null ? runOn.trigger() : null;
    darkSince = anyLit(level) ? -1 : level.getGameTime();
    TRIG_PREV.clear();
    // Seeding the previous trigger states here means a trigger already held down at stage start
    // needs to be released and pressed again.
    for (BlockPos p : TRIGGERS) TRIG_PREV.put(p, down(level.getBlockState(p)));
    String text = stageText();
    Holograms.set("c12_board", board(text));
    if (runner != null) Fx.tag(runner, "C12", text, Fx.AMBER);
  }

  /**
   * An empty string comes back for IDLE, and board then shows its default prompt.
   */
  private static String stageText() {
    return switch (stage) {
      case WAIT_ON -> "PROOF 1 of 2: turn your KEY ON, wait until your lamps are dark, "
          + "then press your button (in your plot).";
      case WAIT_OFF -> "PROOF 2 of 2: now turn your KEY OFF and press the same button again.";
      case WATCH_ON, WATCH_OFF -> "WATCHING your lamps for 4 s...";
      default -> "";
    };
  }

  // ---- tick -------------------------------------------------------------------

  private static void tick(MinecraftServer server) {
    // Only the overworld is checked, so the plot is assumed to be there.
    ServerLevel level = server.overworld();

    // Redraws the board once after startup, as soon as progress can say whether the district is
    // proven.
    if (idlePending && ProgressStore.loaded()) {
      idlePending = false;
      Holograms.set("c12_board", board(""));
    }
    // While idle, the only work is retrying the world repaint until paintWorld reports it is done.
    if (stage == Stage.IDLE) {
      if (repaintPending && paintWorld(level)) repaintPending = false;
      return;
    }
    ServerPlayer player = runner;
    // A run whose owner is gone is ended without a failure message, since there is no one to send
    // it to.
    if (player == null || player.isRemoved() || player.hasDisconnected()) {
      end();
      return;
    }
    long now = level.getGameTime();
    // Leaving the area around the plot fails the run at once, in every stage.
    if (!nearPlot(player)) {
      fail(player, "You left your plot, so the proof stopped.");
      return;
    }
    if (!plotLoaded(level)) {
      // wait up to a minute for the plot to load, then give up
      if (++waited > WAIT_LIMIT) fail(player, "Your plot did not load, so the proof stopped.");
      return;
    }
    // Compares each reported state with the world now. Any mismatch marks the plot dirty and
    // restarts the quiet period.
    for (Map.Entry<BlockPos, BlockState> e : MAYBE.entrySet()) {
      if (!level.getBlockState(e.getKey()).equals(e.getValue())) { plotDirty = true; quietSince = -1; }
    }
    MAYBE.clear();
    if (plotDirty) {
      // wait until the plot has been quiet for 10 ticks, then rescan and restart
      if (quietSince < 0) {
        // The first change of a burst records when it started and announces the restart once.
        quietSince = now;
        if (!announced) {
          Fx.tag(player, "C12", "A block in your plot changed during the proof, so it starts "
              + "again from proof 1.", Fx.AMBER);
        }
        announced = true;
      }
      // Waits for 10 ticks with no further change. For example, a change seen at 1000 with nothing
      // after it rescans at 1010.
      if (now - quietSince < 10) return;
      plotDirty = false;
      quietSince = -1;
      announced = false;
      // The rescan decides whether the run can still go on with the changed plot.
      if (!scan(level, player)) {
        end();
        return;
      }
      // Proof 1 must be done again against the new scan, so its stored result is thrown away.
      runOn = null;
      begin(Stage.WAIT_ON, level);
      return;
    }
    if (stage == Stage.WAIT_ON || stage == Stage.WAIT_OFF) {
      // Only counts while waiting for a press, so the 60-second limit applies to each wait stage
      // on its own.
      waited++;
      if (waited > WAIT_LIMIT) {
        fail(player, "No button press for 60 seconds, so the proof stopped.");
        return;
      }
      // track since when every lamp has been dark
      if (anyLit(level)) darkSince = -1;
      else if (darkSince < 0) darkSince = now;

      // risingEdge is called every waiting tick so TRIG_PREV stays current even when a press is
      // rejected. A rejected press is shown once, and the same held trigger does not fire again
      // until it is released.
      BlockPos hit = risingEdge(level, null);
      if (hit == null) return;
      // The lamps must have been dark for 30 ticks. If they went dark at 1000, a press at 1020 is
      // rejected and one at 1030 is accepted.
      if (darkSince < 0 || now - darkSince < DARK_BEFORE) {
        Fx.bar(player, "Wait until all your lamps have been dark for a moment, then press again.", Fx.AMBER);
        return;
      }
      // The accepted press fixes the trigger, restarts the tick count, clears the lit map and
      // snapshots the levers that the watch is measured against.
      pressed = hit;
      t = 0;
      lit = new LinkedHashMap<>();
      leversAtPress = levers(level);
      voided = false;
      stage = stage == Stage.WAIT_ON ? Stage.WATCH_ON : Stage.WATCH_OFF;
      Holograms.set("c12_board", board(stageText()));
      Fx.bar(player, "Button pressed! Watching your lamps for 4 seconds...", Fx.CYAN);
      return;
    }

    // t is incremented before the lamps are read, so a lamp already lit on the first watch tick
    // records 1.
    t++;
    for (BlockPos p : LAMPS) {
      BlockState s = level.getBlockState(p);
      // Only each lamp's first lit tick is kept. A lamp that goes dark again later does not change
      // the result.
      if (!lit.containsKey(p) && s.is(Blocks.REDSTONE_LAMP) && s.getValue(BlockStateProperties.LIT)) {
        lit.put(p, t); // t == 1 is the first tick after the press
      }
    }
    // A lever moved since the press voids the try, whether or not the lamps reacted.
    if (!levers(level).equals(leversAtPress)) voided = true;
    // A new press of any other trigger voids the try. Pressing the same trigger again does not.
    // The call also keeps TRIG_PREV current.
    if (risingEdge(level, pressed) != null) voided = true;

    // The run is judged on the tick where t reaches 80, which is 4 seconds after the press.
    if (t < WINDOW) return;
    // A voided watch returns to its own wait stage. runOn is kept, so a voided proof 2 does not
    // undo proof 1.
    if (voided) {
      Fx.tag(player, "C12", "That try does not count: a lever moved, or another button or plate "
          + "was pressed, while your lamps were watched. Set the key first, then press once and "
          + "wait 4 seconds.", Fx.AMBER);
      begin(stage == Stage.WATCH_ON ? Stage.WAIT_ON : Stage.WAIT_OFF, level);
      return;
    }
    // The maps are copied into unmodifiable maps so later watches cannot change them. The kind is
    // read from the block at the trigger now, and anything that is not a button is called a
    // pressure plate.
    Run result = new Run(pressed, Collections.unmodifiableMap(new LinkedHashMap<>(lit)),
        Collections.unmodifiableMap(new LinkedHashMap<>(leversAtPress)),
        level.getBlockState(pressed).getBlock() instanceof ButtonBlock ? "button" : "pressure plate");
    if (stage == Stage.WATCH_ON) {
      String why = checkOn(result);
      if (why != null) {
        fail(player, why);
        return;
      }
      // The passing proof 1 is kept for judge and decides which trigger proof 2 must use.
      runOn = result;
      Fx.good(player, player.blockPosition());
      Fx.tag(player, "C12 PROOF 1 PASSED", result.firstLit().size()
          + " lamps lit one after another. Now turn your KEY OFF and press the same button.", Fx.OK);
      begin(Stage.WAIT_OFF, level);
      return;
    }
    // WATCH_OFF: the same button must now do nothing
    Verdict verdict = judge(runOn, result);
    // Any failure ends the whole run, so a new PROVE IT starts again from proof 1.
    if (!verdict.pass()) {
      fail(player, verdict.why());
      return;
    }
    complete(level, player, verdict);
  }

  /** A trigger going down now that was up last tick, excluding one. */
  private static BlockPos risingEdge(ServerLevel level, BlockPos exclude) {
    // Updates the stored state of every trigger and returns the first trigger, in scan order, that
    // is down now but was not down before. A missing previous state counts as up. Returns null
    // when there is none.
    BlockPos found = null;
    for (BlockPos p : TRIGGERS) {
      boolean now = down(level.getBlockState(p));
      Boolean was = TRIG_PREV.put(p, now);
      if (now && !Boolean.TRUE.equals(was) && !p.equals(exclude) && found == null) found = p;
    }
    return found;
  }

  private static void fail(ServerPlayer player, String why) {
    // Stores the reason as the mission trace before ending the run, then shows it on the board and
    // to the player.
    ProgressStore.player(player.getUUID()).setTrace("C12", why);
    end();
    Holograms.set("c12_board", board(why));
    Fx.bad(player, player.blockPosition());
    Fx.tag(player, "C12", why + " Then press PROVE IT to try again.", Fx.WARN);
    CyberNetwork.push(player);
  }

  private static void complete(ServerLevel level, ServerPlayer player, Verdict verdict) {
    PlayerProgress pp = ProgressStore.player(player.getUUID());
    // The run is ended before anything is recorded, so the board and the mission state go idle
    // even when C12 was already completed.
    end();
    if (!pp.completed("C12")) {
      pp.complete("C12");
      pp.setTrace("C12", verdict.proof());
      lastProof = verdict.proof();
      // Setting districtOn is what lets paintWorld below switch the plot to the cyan blocks, and
      // the board show the proven state.
      ProgressStore.world().addProperty("districtOn", true);
      // the proof text is stored as world state
      ProgressStore.world().addProperty("districtProof", verdict.proof());
      ProgressStore.markDirty();
      paintWorld(level);
      // The module unlock and the reward happen only when grant returns true.
      if (pp.grant("c12_complete")) {
        pp.unlockModule("district_flag");
        Reward.mission(player, Missions.C12,
            "An event, a condition and a sequence, built by you: that is a PROGRAM.",
            "District Flag module (M > BUILD), and your plot shows as YOUR DISTRICT on the DISTRICTS map",
            City.C12_PROVE.pos());
        // The sparks are skipped for players with the reducedMotion preference turned on.
        if (!pp.pref("reducedMotion", false)) {
          Reward.sparks(player, 0.5, 80, -154.5, 160, 8);
          Reward.sparks(player, 0.5, 148, -217.5, 120, 6);
        }
      }
    }
    Holograms.set("c12_board", board(""));
    CyberNetwork.push(player);
  }

  // ---- world paint: YOUR DISTRICT ---------------------------------------------

  public static boolean paintWorld(ServerLevel level) {
    // Returns false when it cannot paint yet, and the idle tick calls it again until it returns
    // true.
    if (!ProgressStore.loaded() || ProgressStore.readOnly()) return false;
    if (!Fx.allLoaded(level, City.PLOT_POST_TOPS)
        || !Fx.allLoaded(level, City.PLOT_EDGE_X) || !Fx.allLoaded(level, City.PLOT_EDGE_Z)) {
      return false;
    }
    boolean on = districtOn();
    // After a restart lastProof is empty, so the stored proof is read back from world state.
    if (on && lastProof.isEmpty()) lastProof = PlayerProgress.str(ProgressStore.world(), "districtProof", "");
    swap(level, City.PLOT_POST_TOPS, CyberBlocks.state(BlockSpec.NEON_MAGENTA),
        CyberBlocks.state(BlockSpec.NEON_CYAN), on);
    swap(level, City.PLOT_POST_RODS, rod(BlockSpec.NEON_ROD_MAGENTA), rod(BlockSpec.NEON_ROD_CYAN), on);
    swap(level, City.PLOT_EDGE_X, strip(BlockSpec.LANE_LIGHT_MAGENTA, Direction.Axis.X),
        strip(BlockSpec.LANE_LIGHT, Direction.Axis.X), on);
    swap(level, City.PLOT_EDGE_Z, strip(BlockSpec.LANE_LIGHT_MAGENTA, Direction.Axis.Z),
        strip(BlockSpec.LANE_LIGHT, Direction.Axis.Z), on);
    Holograms.set("plot_entry", on
        ? Fx.text("YOUR DISTRICT\n", Fx.CYAN).append(Fx.text("built and proven\nM > BUILD: keep building", Fx.PALE))
        : Fx.text("YOUR PLOT\n", Fx.MAGENTA).append(Fx.text("Build here.\nM > BUILD: modules + supplies", Fx.PALE)));
    Holograms.set("c12_board", board(""));
    return true;
  }

  /**
   * Rods always stand vertically.
   */
  private static BlockState rod(BlockSpec spec) {
    return CyberBlocks.state(spec).setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
  }

  /**
   * Edge strips lie along the axis of their edge.
   */
  private static BlockState strip(BlockSpec spec, Direction.Axis axis) {
    return CyberBlocks.state(spec).setValue(RotatedPillarBlock.AXIS, axis);
  }

  /**
   * Only replaces blocks that are currently one of the two variants, so anything the player put
   * there instead is left alone. Flag 2 sends the change to clients without updating neighbours.
   * Blocks already in the wanted state are not rewritten.
   */
  private static void swap(ServerLevel level, List<BlockPos> cells, BlockState idle,
      BlockState lit, boolean districtOn) {
    for (BlockPos p : cells) {
      BlockState s = level.getBlockState(p);
      BlockState want = districtOn ? lit : idle;
      if ((s.equals(idle) || s.equals(lit)) && !s.equals(want)) level.setBlock(p, want, Block.UPDATE_CLIENTS);
    }
  }

  // ---- teardown ---------------------------------------------------------------

  private static void end() {
    // The board is redrawn only if a run was actually stopped, so calling end on an idle station
    // does nothing visible.
    boolean wasRunning = stage != Stage.IDLE;
    stage = Stage.IDLE;
    runner = null;
    plotDirty = false;
    voided = false;
    runOn = null;
    pressed = null;
    quietSince = -1;
    announced = false;
    MAYBE.clear();
    if (wasRunning) Holograms.set("c12_board", board(""));
    TRIGGERS.clear();
    LEVERS.clear();
    LAMPS.clear();
    TRIG_PREV.clear();
    lit = new LinkedHashMap<>();
    // The mission's running mark is cleared on every call, including when scan refuses a run in
    // prove.
    Missions.Running.end("C12");
  }

  /**
   * Goes further than end: it also drops the pending startup work and the proof text held in
   * memory.
   */
  public static void reset() {
    end();
    repaintPending = false;
    idlePending = false;
    lastProof = "";
  }

  // ---- queries ----------------------------------------------------------------

  public static boolean busy() {
    // True from the first wait stage until end, for any player.
    return stage != Stage.IDLE;
  }

  public static Stage stage() {
    return stage;
  }

  /**
   * Checks only the first post top: the district counts as painted if that block is the cyan
   * variant.
   */
  public static boolean districtPainted(ServerLevel level) {
    return level.getBlockState(City.PLOT_POST_TOPS.get(0)).is(CyberBlocks.get(BlockSpec.NEON_CYAN));
  }
}
