/*
 * Runs a three-step ordering puzzle on the server. Console presses go through press, which cycles
 * one step's word, wipes the program or starts a run. A server tick callback then advances the run
 * once every 20 ticks through step. Each step sets the power, signal and lit flags and stops at
 * the first word that runs out of order. A full valid run completes the mission and starts a lamp
 * cascade that the same tick drives two lamp heads at a time. All state is static and shared by
 * every player, so presses are refused while busy() is true, and reset clears it when the server
 * stops.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * C01 Boot the Street: put together a 3-step program, watch it run step by step, and
 * restore the block's signals.
 *
 * <p>The trap is the ORDER: the lamps only light when the steps run as POWER ON, then
 * TEST SIGNAL, then LIGHTS ON. A bad order stops the run and is explained.
 *
 * <p><b>Authoritative.</b> The program, the running cursor and the pass verdict live only on the
 * server; a button press only changes a step, and the server checks the order when it runs.</p>
 */
public final class MissionC01 {
    private MissionC01() {}

    /** The words a STEP can hold; index 0 is empty. */
    public static final String[] WORDS = { "- empty -", "POWER ON", "TEST SIGNAL", "LIGHTS ON" };

    /**
     * Sentinel for both runStep and cascade; every "is running" check in this class is a test for
     * a value of 0 or more.
     */
    private static final int IDLE = -1;
    /** Authoritative program; 0 = empty. Indexed by step 0..2. */
    private static final int[] program = new int[3];
    /** Index of the step currently executing, or {@link #IDLE}. */
    private static int runStep = IDLE;
    /**
     * Ticks since the last step fired; a step runs when this reaches 20, so one step per second at
     * the normal 20 ticks per second.
     */
    private static int runTimer;
    /**
     * The player who pressed RUN. Sounds and progress for the run go to this player, who is kept
     * through the lamp cascade and cleared by abort or when the cascade ends.
     */
    private static ServerPlayer runner;

    /** Leds toggle by run progress, not by what the player managed to program. */
    private static boolean power, signal, lit;
    /** {@link #IDLE} or the curb step currently igniting. */
    private static int cascade = IDLE;
    /**
     * Ticks since the last lamp pair was lit; a pair fires when this reaches 4.
     */
    private static int cascadeTimer;

    public static void register() {
        // The array order matches program indices 0..2, so each step hologram sits above its own
        // station's X at a fixed height and depth.
        var stations = new City.Station[] { City.C01_STEP1, City.C01_STEP2, City.C01_STEP3 };
        for (int i = 0; i < 3; i++) {
            Holograms.define("c01_step" + (i + 1),
                    new Vec3(stations[i].pos().getX() + 0.5, 66.3, -49.6), 80, 0x60101720,
                    0.7f, stepText(i));
        }
        Holograms.define("c01_trace", new Vec3(22.5, 68.9, -49.2), 220, 0x80101720, 0.75f, idleTrace());
        Holograms.define("c01_title", new Vec3(22.5, 70.1, -49.2), 260, 0x00000000, 1.1f,
                Fx.text("C01  BOOT THE STREET", Fx.CYAN)
                        .append(Fx.text("\nPut 3 steps in order, then RUN", Fx.PALE)));
        // A failing tick is logged, and the run and the cascade are both stopped, so the same
        // exception is not thrown again on every following tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> { try { tick(server); } catch (RuntimeException e) {
            ZalvoTia.LOG.error("C01 tick", e); abort(); cascade = IDLE; } });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        // On start the idle trace is only requested here; tick paints it once ProgressStore
        // reports that it has loaded.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> idlePending = true);
    }

    /**
     * Set by SERVER_STARTED and cleared by the first tick that finds the progress store loaded.
     */
    private static boolean idlePending;

    /** Holograms paint only after every save is read; before that nothing writes them. */
    private static void tick(MinecraftServer server) {
        if (idlePending && ProgressStore.loaded()) {
            idlePending = false;
            // Skipped while busy, so the idle text never overwrites a live run trace or the
            // success message.
            if (!busy()) Holograms.set("c01_trace", idleTrace());
        }
        if (runStep >= 0 && ++runTimer >= 20) {       // one step per second
            runTimer = 0;
            step(server);
        }
        if (cascade >= 0 && ++cascadeTimer >= 4) {    // light a pair of posts every 0.2s
            cascadeTimer = 0;
            var level = server.overworld();
            int step = cascade;
            for (int i = 0; i < 2; i++) {
                // Cascade step n lights heads 2n and 2n+1: step 0 lights 0 and 1, step 1 lights 2
                // and 3. The size check covers an odd number of heads.
                int p = step * 2 + i;
                if (p < City.LAMP_HEADS.size() && level.isLoaded(City.LAMP_HEADS.get(p)))
                    CityState.setLamp(level, City.LAMP_HEADS.get(p), true);
            }
            // Curb lights that City.curbStep maps to the same cascade step come on together with
            // that pair.
            for (var light : City.CURB_LIGHTS) if (City.curbStep(light) == step && level.isLoaded(light)) CityState.setCurb(level, light, true);
            // The chime plays at the pair's first head, clamped to the last head, and its pitch
            // rises 0.08 per step.
            if (runner != null) Fx.sound(runner,
                    City.LAMP_HEADS.get(Math.min(step * 2, City.LAMP_HEADS.size() - 1)),
                    SoundEvents.AMETHYST_BLOCK_CHIME, 0.6f, 0.8f + step * 0.08f);
            // The cascade ends once the next pair would start past the list. With 6 heads, step 2
            // lights heads 4 and 5, cascade becomes 3, and 6 >= 6 sets it to IDLE and releases
            // runner.
            if (++cascade * 2 >= City.LAMP_HEADS.size()) {
                cascade = IDLE;
                runner = null;
            }
        }
    }

    /**
     * Empty steps (word 0) show in grey and chosen words in near-white.
     */
    private static Component stepText(int index) {
        return Fx.text("STEP " + (index + 1) + "\n", Fx.AMBER)
                .append(Fx.text(WORDS[program[index]],
                        program[index] == 0 ? 0x8899AA : Fx.PALE));
    }

    /**
     * Picks the message by whether CityState already reports the street lights on.
     */
    private static Component idleTrace() {
        return CityState.streetLights()
                ? Fx.text("STREET SIGNALS ONLINE\nThe lamps outside are lit.", Fx.OK)
                : Fx.text("STREET LIGHTS OFF\nPress RUN. What each step did shows here.", Fx.WARN);
    }

    /** Every console press lands here; nothing changes while a program or the lamp cascade runs. */
    public static void press(ServerPlayer player, City.Station s) {
        if (!Missions.available(player, Missions.C01)) return;
        ProgressStore.player(player.getUUID()).setActive("C01");
        // Both a run and the cascade block edits, so the program shown always matches the one
        // being executed.
        if (runStep >= 0 || cascade >= 0) {
            Fx.bar(player, "Program running... wait for the trace.", Fx.AMBER);
            return;
        }
        if (s == City.C01_RESET) {
            // Reset clears power and signal and repaints the console lamps; lit and the street
            // lamps are left as they are.
            program[2] = program[1] = program[0] = 0;   // authoritative wipe
            power = signal = false;
            showLights(player.level());
            for (int i = 0; i < 3; i++) Holograms.set("c01_step" + (i + 1), stepText(i));
            Holograms.set("c01_trace", Fx.text("RESET\nThe console is cleared. Street lamps unchanged.", Fx.PALE));
            Fx.click(player, s.pos());
            return;
        }
        if (s == City.C01_RUN) { start(player); return; }

        // Any station other than STEP1 and STEP2 counts as step 3, because RESET and RUN have
        // already returned above.
        int i = s == City.C01_STEP1 ? 0 : s == City.C01_STEP2 ? 1 : 2;
        // 0→1, 1→2, 2→3, 3→1. Once a step is filled it never cycles back to empty; only RESET can
        // empty it.
        program[i] = program[i] % 3 + 1;                // cycle POWER ON, TEST SIGNAL, LIGHTS ON
        Holograms.set("c01_step" + (i + 1), stepText(i));
        Fx.click(player, s.pos());
        Fx.bar(player, "STEP " + (i + 1) + " = " + WORDS[program[i]], Fx.CYAN);
    }

    private static void start(ServerPlayer player) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        // A player who has already completed C01 gets a message only: no attempt is counted and no
        // run starts.
        if (progress.completed("C01")) {
            Holograms.set("c01_trace", Fx.text("ALREADY ONLINE\nYou restored the street. Try "
                    + "the next mission (press M).", Fx.OK));
            return;
        }
        // The check stops at the first empty step and counts no attempt.
        for (int i = 0; i < 3; i++) {
            if (program[i] == 0) {
                Holograms.set("c01_trace", Fx.text("STEP " + (i + 1) + " IS EMPTY\nPress its "
                        + "STEP button to choose a word.", Fx.WARN));
                Fx.bad(player, City.C01_RUN.pos());
                return;
            }
        }
        progress.addAttempt("C01");
        Missions.Running.begin("C01");
        // The flags are cleared so that a partial earlier run cannot satisfy the order checks of
        // this one.
        power = signal = lit = false;
        showLights(player.level());
        runner = player;
        // Because runTimer starts at 0, the first step executes 20 ticks after RUN is pressed.
        runStep = 0;
        runTimer = 0;
        Holograms.set("c01_trace", Fx.text("RUNNING...", Fx.AMBER));
        Fx.click(player, City.C01_RUN.pos());
    }

    /**
     * One instruction, authoritatively. What each step did is revealed one per second, and any
     * step applied in the wrong order stops the program right there.
     */
    private static void step(MinecraftServer server) {
        ServerPlayer player = runner;
        // If the runner has left, the run is dropped with no verdict or trace.
        if (player == null || player.isRemoved() || player.hasDisconnected()) { abort(); return; }

        int word = program[runStep];
        String verdict = null;
        // Each word checks the flags left by earlier steps: TEST SIGNAL needs power, and LIGHTS ON
        // needs power and signal. For example, LIGHTS ON, POWER ON, TEST SIGNAL stops at step 1.
        // Repeated words are allowed, so POWER ON, POWER ON, TEST SIGNAL runs all three steps.
        switch (word) {
            case 1 -> power = true;
            case 2 -> {
                if (!power) verdict = "TEST SIGNAL ran without power: the tester stayed dark.";
                else signal = true;
            }
            case 3 -> {
                if (!power) verdict = "LIGHTS ON ran without power: nothing can light yet.";
                else if (!signal) verdict = "LIGHTS ON came before TEST SIGNAL. The lamps only "
                        + "start after the signal is checked.";
                else lit = true;
            }
            // start rejects empty steps, so this case only guards the word value.
            default -> verdict = "Empty step.";
        }
        showLights(server.overworld());

        List<String> trace = new ArrayList<>();
        // The trace is rebuilt from step 0 each time. Earlier steps have already passed, so only
        // the current line can read STOPPED.
        for (int i = 0; i <= runStep; i++) {
            String result = i < runStep ? "  ok" : (verdict != null ? "  STOPPED" : "  ok");
            trace.add((i + 1) + ". " + WORDS[program[i]] + result);
        }
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        if (verdict != null) {
            Holograms.set("c01_trace", Fx.text(String.join("\n", trace) + "\n", Fx.PALE)
                    .append(Fx.text(verdict, Fx.WARN)));
            progress.setTrace("C01", "Stopped at step " + (runStep + 1) + ": " + verdict);
            Fx.tag(player, "C01", "Stopped at step " + (runStep + 1) + ". " + verdict + " "
                    + "Change a STEP and RUN again.", Fx.WARN);
            Fx.bad(player, City.C01_RUN.pos());
            abort();
            return;
        }

        Holograms.set("c01_trace", Fx.text(String.join("\n", trace), Fx.PALE));
        Fx.sound(player, City.C01_RUN.pos(), SoundEvents.NOTE_BLOCK_CHIME.value(),
                0.7f, 0.9f + runStep * 0.2f);
        runStep++;
        // Returns until all three steps have run; the next step comes 20 ticks later.
        if (runStep < 3) return;

        // All three steps passed, but none of them was a valid LIGHTS ON, as in POWER ON, TEST
        // SIGNAL, TEST SIGNAL.
        if (!lit) {
            String msg = "The program ended, but LIGHTS ON never ran. The lamps are still dark.";
            Holograms.set("c01_trace", Fx.text(String.join("\n", trace) + "\n", Fx.PALE)
                    .append(Fx.text(msg, Fx.WARN)));
            progress.setTrace("C01", "Ended without LIGHTS ON: " + msg);
            Fx.tag(player, "C01", msg + " Change a STEP and RUN again.", Fx.WARN);
            Fx.bad(player, City.C01_RUN.pos());
            abort();
            return;
        }

        progress.complete("C01");
        progress.setTrace("C01", "POWER ON > TEST SIGNAL > LIGHTS ON ran to the end.");
        // Stores the streetLights world property and marks the store dirty so that it is saved.
        ProgressStore.world().addProperty("streetLights", true);
        ProgressStore.markDirty();
        CyberNetwork.push(player);
        Missions.Running.end("C01");
        runStep = IDLE;
        // runStep goes back to IDLE so stepping stops, cascade 0 starts the lamps on the next
        // ticks, and runner is kept so the cascade chimes reach this player.
        cascade = 0;
        cascadeTimer = 0;
        Holograms.set("c01_trace", Fx.text("STREET SIGNALS ONLINE\n1. POWER ON  "
                + "2. TEST SIGNAL  3. LIGHTS ON\nLook outside: the lamps are coming on.",
                Fx.OK));
        // The reward, the next-mission hint and the lamp_post unlock happen only when grant
        // returns true.
        if (progress.grant("c01_complete")) {
            Reward.mission(player, Missions.C01,
                    "Order matters: that is a SEQUENCE.",
                    "Signal Lamp module (M > BUILD)", City.C01_RUN.pos());
            Fx.tag(player, "NEXT", "Two Keys (C02): the console in the hall behind this room. "
                    + "Also open now: bike practice, Signal Lamp module.", Fx.CYAN);
            progress.unlockModule("lamp_post");
        }
    }

    /**
     * Leaves cascade alone; the tick exception handler clears it separately.
     */
    private static void abort() {
        runStep = IDLE;
        runner = null;
        Missions.Running.end("C01");
    }

    /** Shows the POWER and SIGNAL lamps on the console. No-op once the street is lit. */
    private static void showLights(ServerLevel level) {
        // Once the street is lit, the console lamps are no longer rewritten.
        if (CityState.streetLights()) return;
        level.setBlock(City.C01_POWER_LIGHT,
                CyberBlocks.state(power ? BlockSpec.NEON_AMBER : BlockSpec.SIGN_BACKING), Block.UPDATE_CLIENTS);
        level.setBlock(City.C01_SIGNAL_LIGHT,
                CyberBlocks.state(signal ? BlockSpec.NEON_CYAN : BlockSpec.SIGN_BACKING), Block.UPDATE_CLIENTS);
    }

    /**
     * Clears only the static fields; holograms and blocks are not repainted.
     */
    public static void reset() {
        runStep = IDLE;
        cascade = IDLE;
        runner = null;
        power = signal = lit = false;
        program[2] = program[1] = program[0] = 0;
    }

    /** Current program as word indices, for the console. */
    public static int[] program() {
        // Returns a copy, so callers cannot change the authoritative program.
        return program.clone();
    }

    /** True while a program runs or the lamps are still cascading on. */
    static boolean busy() {
        return runStep >= 0 || cascade >= 0;
    }

    static BlockPos runPos() {
        return City.C01_RUN.pos();
    }
}
