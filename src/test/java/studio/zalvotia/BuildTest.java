/* J17 and J19: building modules in the plot through the BUILD actions, the circuit check, and the city blocks. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;

/**
 * Covers building in a player's plot. inPlot lays a plot floor under Alex, and actions 50 to 55
 * are then answered with placed, rotated, removed, undo, supply and circuit-check lines, each
 * matched by prefix. One test walks the refusals in turn, and the last reads block properties
 * straight from CyberBlocks and a placed block state.
 */
class BuildTest {
    /** Alex, owner of a plot with a sturdy floor, standing in it looking north and down. */
    static HostSession inPlot(Path world) throws IOException {
        // Alex stands at 0.5 64 -150.5 with yaw 180 (north) and pitch 30 (down), so the aimed
        // ground is the spot where the panel lands at z -154.
        HostSession s = MissionsTest.start(world, 1, "0.5 64 -150.5 180 30");
        // The floor covers x -24..23 and z -178..-131 at y 63, the block Alex stands on.
        s.run("fill -24 63 -178 23 63 -131 cyber:plot_floor", "tick 20");
        return s;
    }

    @Test
    void modulesArePlacedRotatedRemovedAndUndone(@TempDir Path world) throws IOException {
        try (HostSession s = inPlot(world)) {
            assertNotNull(HostSession.find(s.run("act Alex 50 0", "tick 10"), "[bar Alex] Wall Panel placed."));
            ServerLevel level = s.host.server().overworld();
            // The panel fills a 3 by 3 face, x -1 to 1 and y 64 to 66, at z -154.
            for (int x = -1; x <= 1; x++) for (int y = 64; y <= 66; y++) assertTrue(!level.getBlockState(new BlockPos(x, y, -154)).isAir());
            assertEquals(1, s.state("Alex", "plot").getAsJsonObject().get("history").getAsInt());
            assertNotNull(HostSession.find(s.run("act Alex 51 0", "tick 10"), "[bar Alex] Wall Panel now faces west."));
            assertNotNull(HostSession.find(s.run("act Alex 52 0", "tick 10"), "[bar Alex] Wall Panel removed. UNDO puts it back."));
            assertTrue(level.getBlockState(new BlockPos(0, 65, -154)).isAir());
            // Undo works backwards through history: first the removal is reversed, then the
            // placement, then nothing is left.
            assertNotNull(HostSession.find(s.run("act Alex 53 0", "tick 10"), "[bar Alex] Undo: Wall Panel restored."));
            assertNotNull(HostSession.find(s.run("act Alex 53 0", "tick 10"), "[bar Alex] Undo: Wall Panel removed."));
            assertNotNull(HostSession.find(s.run("act Alex 53 0", "tick 10"), "[bar Alex] Nothing to undo"));
            assertNotNull(HostSession.find(s.run("act Alex 54 0", "tick 10"), "[chat Alex] [SUPPLIES] 16 supply stacks added."));
            // A second supply request straight after the first reports the time left instead of
            // adding stacks.
            assertNotNull(HostSession.find(s.run("act Alex 54 0", "tick 10"), "[bar Alex] Supplies refill in 59 s."));
            // Using the floor block at y 63 puts the held lamp on top of it at y 64.
            s.run("hold Alex minecraft:redstone_lamp", "use Alex 0 63 -152");
            assertEquals("[block 0 64 -152] minecraft:redstone_lamp[lit=false]", s.run("block 0 64 -152").get(0), "a supply placed by hand");
        }
    }

    @Test
    void placementNeedsTheGroundFreeRoomAnUnlockAndThePlot(@TempDir Path world) throws IOException {
        try (HostSession s = inPlot(world)) {
            // Choice 2 is refused with its unlock condition.
            assertNotNull(HostSession.find(s.run("act Alex 50 2", "tick 10"), "[bar Alex] Signal Lamp is locked. Finish C01 Boot the Street."));
            // One glass block inside the panel's 3 by 3 area is enough to refuse the placement.
            s.run("set 0 65 -154 minecraft:glass");
            assertNotNull(HostSession.find(s.run("act Alex 50 0", "tick 10"), "[bar Alex] Not enough free space there"));
            // Pitch -30 looks upward, so no block top is aimed at.
            s.run("look Alex 180 -30");
            assertNotNull(HostSession.find(s.run("act Alex 50 0", "tick 10"), "[bar Alex] Look at the ground (top of a block)"));
            // z -120.5 lies north of the floor's z range of -178..-131, outside the plot.
            s.run("tp Alex 0.5 64 -120.5", "tick 10");
            assertNotNull(HostSession.find(s.run("act Alex 50 0", "tick 10"), "[bar Alex] Stand inside your plot to place modules."));
        }
    }

    @Test
    void theCircuitCheckWantsTheLampToFollowTheTrigger(@TempDir Path world) throws IOException {
        try (HostSession s = inPlot(world)) {
            // Lever on with lamp lit passes check 1, and both off passes check 2. The circuit is
            // then verified, and a further check only reports that.
            s.run("set 3 64 -140 minecraft:lever[powered=true]", "set 5 64 -140 minecraft:redstone_lamp[lit=true]");
            assertNotNull(HostSession.find(s.run("act Alex 55 0", "tick 10"), "[chat Alex] [CIRCUIT CHECK] Check 1 of 2"));
            assertNotNull(HostSession.find(s.run("act Alex 55 0", "tick 10"), "[chat Alex] [CIRCUIT CHECK] Check 2 of 2"));
            s.run("set 3 64 -140 minecraft:lever", "set 5 64 -140 minecraft:redstone_lamp");
            assertNotNull(HostSession.find(s.run("act Alex 55 0", "tick 10"), "[chat Alex] [CIRCUIT WORKS]"));
            assertTrue(HostSession.find(s.run("act Alex 55 0", "tick 10"), "[bar Alex] Your circuit is already verified.") != null);
        }
    }

    @Test
    void cityBlocksGlowCollideAndFaceAsTheirKindSays(@TempDir Path world) throws IOException {
        try (HostSession s = inPlot(world)) {
            ServerLevel level = s.host.server().overworld();
            BlockPos at = new BlockPos(0, 64, -140);
            // 15 is the highest light level a block can emit.
            assertEquals(15, CyberBlocks.state(BlockSpec.NEON_CYAN).getLightEmission());
            assertTrue(CyberBlocks.state(BlockSpec.LANE_LIGHT).getCollisionShape(level, at).isEmpty(), "strips have no collision");
            assertTrue(!CyberBlocks.state(BlockSpec.LANE_LIGHT).getShape(level, at).isEmpty(), "but keep an outline");
            // Takes the first SCREEN block in enum order.
            BlockSpec screen = java.util.Arrays.stream(BlockSpec.values()).filter(b -> b.kind == BlockSpec.Kind.SCREEN).findFirst().orElseThrow();
            s.run("mode Alex creative", "hold Alex cyber:" + screen.id, "use Alex 0 63 -152");
            // Alex faces north (yaw 180), so the screen is placed facing south, back at him.
            assertEquals("[block 0 64 -152] cyber:" + screen.id + "[facing=south]", s.run("block 0 64 -152").get(0), "faces back to a placer looking north");
        }
    }
}
