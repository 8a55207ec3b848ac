/*
 * Missions C01 to C06 through the host: each mission's replay input passes it with the reward
 * card, the world flag and its world change, and its named mistake gives the message its code writes.
 */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerLevel;

import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.world.City;

/**
 * Public so that other test classes can reuse start to open a session at a chosen mission point.
 */
public class MissionsTest {
    /** A session on a world with the first done missions completed, Alex joined at pos. */
    public static HostSession start(Path world, int done, String pos) throws IOException {
        // withProgress seeds the world's saved progress before the server starts, so the session
        // opens with the first done missions already finished.
        HostSession s = new HostSession(HostSession.withProgress(world, done, "{}"));
        // Each test picks pos beside its mission console; for C01, 22.5 64 -52.5 stands near the
        // buttons on the row at z -50.
        s.run("join Alex", "tick 40", "tp Alex " + pos);
        return s;
    }

    /** The reward card in Alex's state says MISSION COMPLETE with this title. */
    static void assertCard(HostSession s, String title) {
        // getAsJsonObject throws when reward is JSON null, so calling this while no card shows
        // fails the test with an exception.
        JsonObject card = s.state("Alex", "reward").getAsJsonObject();
        assertEquals("MISSION COMPLETE", card.get("head").getAsString());
        assertEquals(title, card.get("title").getAsString());
    }

    /** After the server stops, the world record in progress.json holds flag = true. */
    static void assertFlagSaved(Path world, String flag) throws IOException {
        // Callers run this after the try block, so the file read is the one written when the
        // server stopped.
        JsonObject root = JsonParser.parseString(Files.readString(world.resolve("cyber/progress.json"))).getAsJsonObject();
        // A flag absent from the world record makes get return null and fails with an exception
        // rather than an assertion message.
        assertTrue(root.getAsJsonObject("world").get(flag).getAsBoolean(), flag);
    }

    /** C01's replay input from beside its console: STEP1 once, STEP2 twice, STEP3 three times, RUN; what RUN and 70 ticks printed. */
    public static List<String> bootTheStreet(HostSession s) {
        // The console buttons sit two blocks apart along x: 24, 22 and 20 are STEP1 to STEP3, and
        // 18 is RUN.
        s.run("set 24 65 -50 minecraft:stone_button", "set 22 65 -50 minecraft:stone_button",
                "set 20 65 -50 minecraft:stone_button", "set 18 65 -50 minecraft:stone_button");
        s.press(24, 65, -50);
        s.press(22, 65, -50);
        s.press(22, 65, -50);
        // The press counts are part of the input: one, two and three presses for the three steps.
        for (int i = 0; i < 3; i++) s.press(20, 65, -50);
        // RUN goes through use so that its output and the 70 ticks that follow come back as one
        // list for the completion check.
        return s.run("use Alex 18 65 -50", "tick 70");
    }

    @Test
    void c01BootTheStreetLightsTheStreet(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 0, "22.5 64 -52.5")) {
            // Only the prefix is compared, so the rest of the sign text may change freely.
            assertTrue(s.hologram("street_sign").startsWith("STREET LIGHTS: OFF"));
            List<String> out = bootTheStreet(s);
            assertNotNull(HostSession.find(out, "[chat Alex] [C01 COMPLETE] Order matters: that is a SEQUENCE."));
            assertCard(s, "C01  Boot the Street");
            // The lamps are checked only after 60 more ticks, so the light-up does not have to be
            // complete at the moment of completion.
            s.run("tick 60");
            ServerLevel level = s.host.server().overworld();
            // Lamp heads must equal the amber neon state exactly; curb lights on the next line are
            // compared by block only, so their properties may differ.
            assertEquals(14, City.LAMP_HEADS.stream().filter(p -> level.getBlockState(p).equals(CyberBlocks.state(BlockSpec.NEON_AMBER))).count());
            assertEquals(80, City.CURB_LIGHTS.stream().filter(p -> level.getBlockState(p).getBlock() == CyberBlocks.get(BlockSpec.LANE_LIGHT)).count());
            assertTrue(s.hologram("street_sign").startsWith("STREET LIGHTS: ON"));
            // With 70 + 60 + 100 = 230 ticks since RUN, well past the 160-tick card, the SYNC act
            // makes the host push a fresh state before reward is read.
            s.run("tick 100", "act Alex 0 0");
            assertTrue(s.state("Alex", "reward").isJsonNull(), "the card shows for 160 ticks");
            // RUN is pressed again on the finished mission.
            s.press(18, 65, -50);
            assertTrue(s.hologram("c01_trace").startsWith("ALREADY ONLINE"), "a completed mission gives no second card");
            assertTrue(s.state("Alex", "reward").isJsonNull());
        }
        assertFlagSaved(world, "streetLights");
    }

    @Test
    void c01RunWithAnEmptyStepIsRefused(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 0, "22.5 64 -52.5")) {
            // Only STEP1 and RUN exist here, so RUN sees STEP2 empty and refuses.
            s.run("set 24 65 -50 minecraft:stone_button", "set 18 65 -50 minecraft:stone_button");
            s.press(24, 65, -50);
            s.press(18, 65, -50);
            assertTrue(s.hologram("c01_trace").startsWith("STEP 2 IS EMPTY"));
        }
    }

    @Test
    void c02TwoKeysOpensTheDoorWithAnd(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 1, "22.5 64 -65")) {
            // The iron door is placed as two halves, lower at y 64 and upper at y 65, at x 28 z
            // -69.
            s.run("set 23 65 -67 minecraft:stone_button", "set 25 65 -67 minecraft:stone_button",
                    "set 19 65 -67 minecraft:lever", "set 21 65 -67 minecraft:lever",
                    "set 28 64 -69 minecraft:iron_door", "set 28 65 -69 minecraft:iron_door[half=upper]");
            // These presses are C02's replay input; the final use of 25 is split out so its output
            // and the following 60 ticks are collected.
            s.press(23, 65, -67);
            s.press(25, 65, -67);
            s.press(19, 65, -67);
            s.press(25, 65, -67);
            s.press(19, 65, -67);
            s.press(21, 65, -67);
            s.press(25, 65, -67);
            s.press(19, 65, -67);
            List<String> out = s.run("use Alex 25 65 -67", "tick 60");
            assertNotNull(HostSession.find(out, "[chat Alex] [C02 COMPLETE] Both keys needed: that is AND."));
            assertCard(s, "C02  Two Keys");
            // Both halves are compared as full state strings, so open=true, facing=north and
            // powered=false must all match.
            assertEquals(List.of("[block 28 64 -69] minecraft:iron_door[half=lower,facing=north,open=true,powered=false]",
                    "[block 28 65 -69] minecraft:iron_door[half=upper,facing=north,open=true,powered=false]"),
                    s.run("block 28 64 -69", "block 28 65 -69"));
        }
        assertFlagSaved(world, "workshopOpen");
    }

    @Test
    void c02AnOrGateThatOpensWithOneKeyIsUnsafe(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 1, "22.5 64 -65")) {
            s.run("set 25 65 -67 minecraft:stone_button", "set 19 65 -67 minecraft:lever");
            // With only the lever at 19 thrown before the button at 25, the press hits the case
            // the message names, A on and B off.
            s.press(19, 65, -67);
            assertNotNull(HostSession.find(s.press(25, 65, -67), "[chat Alex] [C02] UNSAFE: with A on, B off the door OPENED."));
        }
    }

    @Test
    void c03ChooseARouteFliesTheDroneBothWays(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 2, "16.5 72 -50")) {
            s.run("set 13 73 -52 minecraft:stone_button", "set 15 73 -52 minecraft:stone_button",
                    "set 19 73 -52 minecraft:stone_button", "set 17 73 -52 minecraft:lever");
            s.press(13, 73, -52);
            s.press(15, 73, -52);
            // Twenty ticks after the launch, a drone entity carrying item cyber:drone must exist.
            s.run("use Alex 19 73 -52", "tick 20");
            assertTrue(s.run("entities").stream().anyMatch(l -> l.contains("cyber_drone") && l.endsWith("item=cyber:drone")));
            // A press during flight is refused with a bar message rather than ignored.
            assertNotNull(HostSession.find(s.press(13, 73, -52), "[bar Alex] The drone is flying. Wait for it to land."));
            // That makes 20 + 51 = 71 ticks after launch for the clear-route flight to report
            // PASSED.
            assertNotNull(HostSession.find(s.run("tick 51"), "[chat Alex] [C03] Clear test PASSED"));
            // Throwing the lever at 17 switches to the other branch, and the second flight gets
            // 129 ticks.
            s.press(17, 73, -52);
            List<String> out = s.run("use Alex 19 73 -52", "tick 129");
            assertNotNull(HostSession.find(out, "[chat Alex] [C03 COMPLETE] One rule, two branches: IF / ELSE."));
            assertCard(s, "C03  Choose a Route");
        }
    }

    @Test
    void c04LanternLoopAndItsStop(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 3, "-102.5 64 -28")) {
            s.run("set -105 65 -30 minecraft:stone_button", "set -103 65 -30 minecraft:stone_button",
                    "set -101 65 -30 minecraft:stone_button", "set -99 65 -30 minecraft:stone_button");
            s.press(-105, 65, -30);
            s.press(-105, 65, -30);
            for (int i = 0; i < 3; i++) s.press(-103, 65, -30);
            s.press(-101, 65, -30);
            // The button at -101 starts the run and -99 stops it 35 ticks later; the message
            // follows from 4 cycles of 3 lanterns, 12 in all, with 2 cycles done giving 6.
            List<String> stopped = s.run("tick 35", "use Alex -99 65 -30", "tick 60");
            assertNotNull(HostSession.find(stopped, "[bar Alex] Stopped with STOP after 2 of 4 cycles: 6 of 12 lanterns lit."));
            assertNull(HostSession.find(stopped, "[chat Alex] [C04 COMPLETE]"), "a stopped run does not complete");
            // Starting again from -101 and letting all 4 cycles finish within 85 ticks completes
            // the mission.
            List<String> out = s.run("use Alex -101 65 -30", "tick 85");
            assertNotNull(HostSession.find(out, "[chat Alex] [C04 COMPLETE] Repeat a step a set number of times: that is a LOOP."));
            assertCard(s, "C04  Lantern Loop");
        }
        assertFlagSaved(world, "cinemaOn");
    }

    @Test
    void c05ChargeCounterNeedsAtLeastSeven(@TempDir Path world) throws IOException {
        // Alex and Bea are seeded with identical records, so Bea can later replay the same mission
        // from the same point.
        HostSession.withPlayers(world, "{}", HostSession.player("Alex", 4, ""), HostSession.player("Bea", 4, ""));
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40", "tp Alex -103 64 -77");
            s.run("set -107 65 -79 minecraft:stone_button", "set -99 65 -79 minecraft:stone_button", "set -101 65 -79 minecraft:lever");
            // With the lever at -101 in its initial position, the run is the SLOW test, given 181
            // ticks.
            assertNotNull(HostSession.find(s.run("use Alex -99 65 -79", "tick 181"), "[chat Alex] [C05] SLOW test PASSED"));
            // Flipping the lever selects the FAST test; its readings step by 2, so a rule that
            // waits for exactly 7 never sees it.
            s.press(-101, 65, -79);
            assertNotNull(HostSession.find(s.run("use Alex -99 65 -79", "tick 250"),
                    "[chat Alex] [C05] FAST test: the charge is full and the gate never opened. The readings were 0, 2, 4, 6, 8, 10: they jumped over 7"));
            s.run("tick 60");
            // Two presses at -107 change the rule, and the lever goes back so the SLOW test is
            // rerun under the new rule before FAST.
            s.press(-107, 65, -79);
            s.press(-107, 65, -79);
            s.press(-101, 65, -79);
            s.run("use Alex -99 65 -79", "tick 181");
            // The lever is flipped again for the FAST run; completion needs both tests to pass
            // under the same rule.
            s.press(-101, 65, -79);
            List<String> out = s.run("use Alex -99 65 -79", "tick 80");
            assertNotNull(HostSession.find(out, "[chat Alex] [C05 COMPLETE]"));
            assertCard(s, "C05  Charge Counter");
            assertTrue(s.run("entities").stream().anyMatch(l -> l.contains("cyber_robot") && l.endsWith("item=cyber:robot")));
            // Alex edits the finished rule to EQUALS 7: the shared tests reset, so Bea's failing FAST run completes nothing.
            s.run("join Bea", "tick 100", "tp Bea -103 64 -77");
            s.press(-107, 65, -79);
            // Bea's FAST run fails, and no COMPLETE line may appear for her.
            List<String> bea = s.run("use Bea -99 65 -79", "tick 250");
            assertNotNull(HostSession.find(bea, "[chat Bea] [C05] FAST test: the charge is full and the gate never opened."));
            assertNull(HostSession.find(bea, "[chat Bea] [C05 COMPLETE]"));
        }
        // The flag saved at stop is still true, even though Bea's later run failed.
        assertFlagSaved(world, "robotGateOpen");
    }

    @Test
    void c06QuietCrossingReactsOnce(@TempDir Path world) throws IOException {
        try (HostSession s = start(world, 5, "-53 64 -109")) {
            // The loop from x -57 to -49 in steps of 2 places five buttons: -57, -55, -53, -51 and
            // -49.
            for (int x = -57; x <= -49; x += 2) s.run("set " + x + " 65 -111 minecraft:stone_button");
            s.press(-57, 65, -111);
            s.press(-55, 65, -111);
            // Each use is followed by 120 ticks, and only the output of the last one, at -49, is
            // checked for completion.
            s.run("use Alex -53 65 -111", "tick 120", "use Alex -51 65 -111", "tick 120");
            List<String> out = s.run("use Alex -49 65 -111", "tick 120");
            assertNotNull(HostSession.find(out, "[chat Alex] [C06 COMPLETE] React once, at the moment of the press: that is an EVENT."));
            assertCard(s, "C06  Quiet Crossing");
        }
        assertFlagSaved(world, "crossingFixed");
    }
}
