/* J10 and J11: the city repaint from saved world flags, its desk probes, and the station press rules. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;

import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.logic.Holograms;
import studio.zalvotia.logic.Props;
import studio.zalvotia.world.City;

/**
 * Checks how the city is repainted from saved world flags and how station buttons are accepted.
 * withProgress writes the progress file before the session opens; 45 ticks later lamps, door, sign
 * and cinema screen show the saved state. One test holds chunks in entitiesLoading to show
 * displays wait for their saved entities. The last checks the debounce, the need for a button and
 * reach.
 */
class CityTest {
    @Test
    void savedWorldFlagsRepaintLampsDoorAndSign(@TempDir Path world) throws IOException {
        HostSession.withProgress(world, 2, "{\"streetLights\":true,\"workshopOpen\":true}");
        try (HostSession s = new HostSession(world)) {
            // The door is placed closed, so the open=true read back comes from the workshopOpen
            // flag.
            s.run("set 28 64 -69 minecraft:iron_door", "set 28 65 -69 minecraft:iron_door[half=upper]", "tick 45");
            ServerLevel level = s.host.server().overworld();
            assertTrue(City.LAMP_HEADS.stream().allMatch(p -> level.getBlockState(p).equals(CyberBlocks.state(BlockSpec.NEON_AMBER))));
            assertEquals("[block 28 64 -69] minecraft:iron_door[half=lower,facing=north,open=true,powered=false]", s.run("block 28 64 -69").get(0));
            assertTrue(s.hologram("street_sign").startsWith("STREET LIGHTS: ON"));
        }
    }

    @Test
    void displaysWaitForTheirChunksSavedEntities(@TempDir Path world) throws IOException {
        try (HostSession s = new HostSession(world)) {
            // The world's live set of chunk keys still loading entities. Adding the sign's and the
            // prop's chunks makes them look unloaded.
            Set<Long> loading = s.host.server().overworld().entitiesLoading;
            loading.add(ChunkPos.asLong(BlockPos.containing(Holograms.specs().get("street_sign").pos())));
            loading.add(ChunkPos.asLong(BlockPos.containing(Props.specs().get("garage_bike_lift").pos())));
            List<String> early = s.run("tick 45", "entities");
            assertTrue(early.stream().noneMatch(l -> l.contains("cyber_holo:street_sign]") || l.contains("cyber_prop:garage_bike_lift")),
                    "no second sign or prop beside the saved ones still loading: " + early);
            // Once the set is cleared, the next 45 ticks place the prop. With no saved flags the
            // sign reads OFF.
            loading.clear();
            assertTrue(s.run("tick 45", "entities").stream().anyMatch(l -> l.contains("cyber_prop:garage_bike_lift")));
            assertTrue(s.hologram("street_sign").startsWith("STREET LIGHTS: OFF"));
        }
    }

    @Test
    void aButtonAtTheC04RunStationMarksAWorldThatPaintsTheCinema(@TempDir Path world) throws IOException {
        HostSession.withProgress(world, 4, "{\"cinemaOn\":true}");
        BlockPos screen = new BlockPos(City.C04_SCREEN.x0(), City.C04_SCREEN.y0(), City.C04_SCREEN.z0());
        try (HostSession s = new HostSession(world)) {
            s.run("tick 45");
            // cinemaOn alone does not paint the screen, so a world without the run-station mark
            // keeps air there.
            assertEquals(Blocks.AIR.defaultBlockState(), s.host.server().overworld().getBlockState(screen), "an old world is left as placed");
        }
        try (HostSession s = new HostSession(world)) {
            BlockPos run = City.C04_RUN.pos();
            // A button placed at the C04 run station marks the world, and the next repaint puts
            // the globe screen in place.
            s.run("set " + run.getX() + " " + run.getY() + " " + run.getZ() + " minecraft:stone_button", "tick 45");
            assertTrue(s.host.server().overworld().getBlockState(screen).getBlock() == CyberBlocks.get(BlockSpec.SCREEN_GLOBE));
        }
    }

    @Test
    void stationPressesNeedReachAButtonAndEightTicks(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "22.5 64 -52.5")) {
            s.run("set 24 65 -50 minecraft:stone_button");
            // The second use comes 4 ticks after the first, inside the eight-tick gap, so only one
            // STEP line is printed.
            List<String> out = s.run("use Alex 24 65 -50", "tick 4", "use Alex 24 65 -50", "tick 10");
            assertEquals(1, out.stream().filter(l -> l.startsWith("[bar Alex] STEP 1 = ")).count(), "debounced");
            // press() waits 10 ticks, past the gap, so this press counts.
            assertNotNull(HostSession.find(s.press(24, 65, -50), "[bar Alex] STEP 1 = TEST SIGNAL"));
            assertEquals(List.of(), s.press(22, 65, -50), "a station holding no button does nothing");
            s.run("set 22 65 -50 minecraft:stone_button", "tp Alex 22.5 64 -58");
            // Alex at z -58 is 8 blocks from the station at z -50, too far to press it.
            assertEquals(List.of(), s.press(22, 65, -50), "out of reach");
        }
    }
}
