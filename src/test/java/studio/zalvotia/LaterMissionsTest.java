/* Missions C07 to C12 through the host, each from its replay input, and the locked-mission refusal. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static studio.zalvotia.MissionsTest.assertCard;
import static studio.zalvotia.MissionsTest.assertFlagSaved;
import static studio.zalvotia.MissionsTest.start;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;

import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.world.City;

/**
 * Plays missions C07 to C12 through the host, each starting from a world where the missions before
 * it are completed. A test places the buttons or levers of its stations, presses them to form the
 * replay input, then presses the run station and waits out the run. It checks the COMPLETE line
 * and the reward card, then reads the saved world flag after the session closes. The last test
 * checks the refusal at a locked mission's station.
 */
class LaterMissionsTest {
    @Test
    void c07SignalRelayMovesTheCourierDoor(@TempDir Path world) throws IOException {
        // Six missions done, Alex within reach of both stations at x -44.
        try (HostSession s = start(world, 6, "-42 64 19")) {
            s.run("set -44 65 16 minecraft:stone_button", "set -44 65 22 minecraft:stone_button");
            s.press(-44, 65, 16);
            s.press(-44, 65, 16);
            // The second station starts the run; 300 ticks let it finish.
            List<String> out = s.run("use Alex -44 65 22", "tick 300");
            assertNotNull(HostSession.find(out, "[chat Alex] [C07 COMPLETE]"));
            assertCard(s, "C07  Signal Relay");
        }
        // Checked after closing, so the flag must be in the saved file.
        assertFlagSaved(world, "courierDoor");
    }

    @Test
    void c08FindTheFaultFixesTheCrossingProgram(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 7, "26 64 -213")) {
            s.run("set 24 65 -215 minecraft:stone_button", "set 26 65 -215 minecraft:stone_button", "set 28 65 -215 minecraft:stone_button");
            // The program input is 4 presses at x 24, 6 at x 26, then two rounds alternating the
            // two. x 28 runs it.
            for (int i = 0; i < 4; i++) s.press(24, 65, -215);
            for (int i = 0; i < 6; i++) s.press(26, 65, -215);
            for (int i = 0; i < 2; i++) {
                s.press(24, 65, -215);
                s.press(26, 65, -215);
            }
            List<String> out = s.run("use Alex 28 65 -215", "tick 201");
            assertNotNull(HostSession.find(out, "[chat Alex] [C08 COMPLETE] Test, compare, fix, test again: that is DEBUGGING."));
            assertCard(s, "C08  Find the Fault");
        }
        assertFlagSaved(world, "trackLightsOn");
    }

    @Test
    void c09LiftControllerRunsTheStateMachine(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 8, "-50 64 -221")) {
            // Five buttons at x -54, -52, -50, -48 and -46.
            for (int x = -54; x <= -46; x += 2) s.run("set " + x + " 65 -223 minecraft:stone_button");
            for (int when = 1; when <= 4; when++) {
                // Station x = -56 + 2 * when is pressed when times: -54 once, -52 twice, -50 three
                // times, -48 four times. -46 then runs it.
                for (int i = 0; i < when; i++) s.press(-56 + 2 * when, 65, -223);
            }
            List<String> out = s.run("use Alex -46 65 -223", "tick 750");
            assertNotNull(HostSession.find(out, "[chat Alex] [C09 COMPLETE] One state at a time, one arrow at a time: a STATE MACHINE."));
            assertCard(s, "C09  Lift Controller");
        }
        assertFlagSaved(world, "skyLiftOn");
    }

    @Test
    void c10GardenBudgetPowersTheFestival(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 9, "131 64 -158")) {
            for (int x = 126; x <= 134; x += 2) s.run("set " + x + " 65 -160 minecraft:lever");
            s.run("set 136 65 -160 minecraft:stone_button");
            // Uses only the levers at x 126, 128 and 134, leaving 130 and 132 untouched.
            s.press(126, 65, -160);
            s.press(128, 65, -160);
            s.press(134, 65, -160);
            List<String> out = s.run("use Alex 136 65 -160", "tick 32");
            assertNotNull(HostSession.find(out, "[chat Alex] [C10 COMPLETE] Add it up before you switch on: that is a BUDGET."));
            assertCard(s, "C10  Garden Budget");
        }
        assertFlagSaved(world, "festivalOn");
    }

    @Test
    void c11PackageAFunctionChangesBothTowers(@TempDir Path world) throws IOException {
        // Two players, both with ten missions done, share the stations.
        HostSession.withPlayers(world, "{}", HostSession.player("Alex", 10, ""), HostSession.player("Bea", 10, ""));
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "join Bea", "tick 40", "tp Alex 166 64 -166", "tp Bea 166 64 -166");
            for (int x = 161; x <= 171; x += 2) {
                // Six stations from x 161 to 171: levers at 167 and 169, buttons elsewhere, with
                // 171 as the run button.
                s.run("set " + x + " 65 -168 " + (x == 167 || x == 169 ? "minecraft:lever" : "minecraft:stone_button"));
            }
            s.press(161, 65, -168);
            s.press(163, 65, -168);
            s.press(163, 65, -168);
            s.press(165, 65, -168);
            s.press(167, 65, -168);
            s.press(169, 65, -168);
            assertNotNull(HostSession.find(s.run("use Alex 171 65 -168", "tick 160"), "[chat Alex] [C11 ROUND 1 PASSED]"));
            // Bea's round-1 run stays round 1 when Alex, now in round 2, presses a station during it.
            List<String> bea = s.run("use Bea 171 65 -168", "tick 20", "use Alex 165 65 -168", "tick 140");
            assertNotNull(HostSession.find(bea, "[chat Bea] [C11 ROUND 1 PASSED]"));
            assertNull(HostSession.find(bea, "[chat Bea] [C11 COMPLETE]"));
            // Two more presses at x 165 give Alex's round-2 input.
            s.press(165, 65, -168);
            s.press(165, 65, -168);
            List<String> out = s.run("use Alex 171 65 -168", "tick 160");
            assertNotNull(HostSession.find(out, "[chat Alex] [C11 COMPLETE] Write it once, use it twice: that is a FUNCTION."));
            assertCard(s, "C11  Package a Function");
        }
        assertFlagSaved(world, "showOn");
    }

    @Test
    void c12BuildYourDistrictIsProvenInThePlot(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 11, "8.5 64 -130.5")) {
            // The first plot post top is set to magenta. Completion must turn it cyan.
            BlockPos post = City.PLOT_POST_TOPS.get(0);
            s.run("set " + post.getX() + " " + post.getY() + " " + post.getZ() + " cyber:" + BlockSpec.NEON_MAGENTA.id);
            // Lamps stand at x 8, 10 and 12 with air at 9 and 11, beside a button, a powered lever
            // and the run button at 9 65 -127.
            s.run("fill -24 63 -178 23 63 -131 cyber:plot_floor", "set 4 64 -134 minecraft:stone_button",
                    "set 6 64 -134 minecraft:lever[powered=true]", "set 9 65 -127 minecraft:stone_button",
                    "fill 8 64 -134 12 64 -134 minecraft:redstone_lamp", "set 9 64 -134 air", "set 11 64 -134 air", "tick 20");
            assertNotNull(HostSession.find(s.run("use Alex 9 65 -127", "tick 40"),
                    "[chat Alex] [C12] Found in your plot: 1 button, 0 pressure plates, 1 lever, 3 dark lamps."));
            // No redstone runs in the stand-in: the lamps are lit here as the player's circuit would.
            s.run("use Alex 4 64 -134", "tick 5", "set 8 64 -134 minecraft:redstone_lamp[lit=true]", "tick 5",
                    "set 10 64 -134 minecraft:redstone_lamp[lit=true]", "tick 5", "set 12 64 -134 minecraft:redstone_lamp[lit=true]", "tick 20");
            // The lamps are reset to dark, and 80 ticks let proof 1 be reported.
            List<String> out = s.run("fill 8 64 -134 12 64 -134 minecraft:redstone_lamp", "set 9 64 -134 air", "set 11 64 -134 air", "tick 80");
            assertNotNull(HostSession.find(out, "[chat Alex] [C12 PROOF 1 PASSED] 3 lamps lit one after another."));
            s.press(6, 64, -134);
            // After the lever and 30 ticks, the button is pressed again, and 100 ticks let the
            // final proof finish.
            out = s.run("tick 30", "use Alex 4 64 -134", "tick 100");
            assertNotNull(HostSession.find(out, "[chat Alex] [C12 COMPLETE]"));
            assertNotNull(HostSession.find(out, "[title Alex] AMPERE CITY IS GLOWING AGAIN / 12 of 12 missions done."));
            assertEquals("C12  Build Your District", s.state("Alex", "reward").getAsJsonObject().get("title").getAsString());
            assertEquals(CyberBlocks.state(BlockSpec.NEON_CYAN), s.host.server().overworld().getBlockState(post), "border magenta -> cyan");
        }
        assertFlagSaved(world, "districtOn");
    }

    @Test
    void aLockedMissionSaysWhatComesFirst(@TempDir Path world) throws IOException {
        // No missions done, so the C02 station at 25 65 -67 names C01 first.
        try (HostSession s = start(world, 0, "22.5 64 -65")) {
            s.run("set 25 65 -67 minecraft:stone_button");
            assertNotNull(HostSession.find(s.press(25, 65, -67), "[chat Alex] [C02] Not yet: finish Boot the Street (C01) first."));
        }
    }
}
