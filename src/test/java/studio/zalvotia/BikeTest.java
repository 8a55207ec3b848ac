/* J18: the hover bike's practice loop, call, park, colour and shape, and riding on the lanes. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import studio.zalvotia.content.HoverBike;

/**
 * Drives the hover bike end to end through a HostSession: lanes() lays the asphalt and the pad as
 * world blocks, bike() finds the live HoverBike, and ride() steers it by sending look and input
 * commands one tick at a time. The first test earns the bike on the practice loop and then reads
 * the saved progress file. The second calls, styles and parks a bike already owned. The third
 * checks wall bumps, the lane end, dismounting and idle parking. Each test lays its asphalt before
 * a bike is called or ridden.
 */
class BikeTest {
    /** The practice lanes, garage floor and pad of JOBS.md, laid as world data. */
    static void lanes(HostSession s) {
        // Each fill is an inclusive box at y 63, one block under the riders. The pad at 16 63 -19
        // is where the first test finds the called bike, centred at 16.5 and -18.5.
        s.run("fill -4 63 -82 4 63 -2 cyber:asphalt", "fill -12 63 -106 12 63 -82 cyber:asphalt",
                "fill 5 63 -21 9 63 -17 cyber:asphalt", "fill 10 63 -39 21 63 -15 cyber:asphalt", "set 16 63 -19 cyber:bike_pad");
    }

    /**
     * Returns the first HoverBike among all overworld entities, or null once it has been parked.
     * The tests treat that first match as the only bike.
     */
    static HoverBike bike(HostSession s) {
        for (Entity e : s.host.server().overworld().getAllEntities()) if (e instanceof HoverBike b) return b;
        return null;
    }

    /** Rides Alex's bike through the points: look toward the next one, hold forward (brake into sharp turns). */
    static List<String> ride(HostSession s, double[][] points) {
        // Every command's printed lines are kept, so the caller can search the whole route for
        // gate and unlock messages.
        List<String> out = new ArrayList<>();
        for (double[] p : points) {
            // Gives each point up to 400 ticks. A point never reached is skipped silently, and the
            // caller's later assertions then fail.
            for (int t = 0; t < 400; t++) {
                HoverBike b = bike(s);
                double dx = p[0] - b.getX(), dz = p[1] - b.getZ();
                // A squared horizontal distance under 4 means within 2 blocks; height is ignored.
                if (dx * dx + dz * dz < 4) break;
                // Yaw 0 faces +z and 90 faces -x, so atan2(-dx, dz) points at the target. A target
                // due north (dx 0, dz -10) gives atan2(0, -10), which is 180 degrees.
                double yaw = Math.toDegrees(Math.atan2(-dx, dz));
                // Wraps the heading difference into -180..180 and takes its size. Yaw 170 against
                // a bike at -170 gives (340 % 360 + 540) % 360 = 160, and 160 - 180 = -20, so err
                // is 20, not 340.
                double err = Math.abs(((yaw - b.getYRot()) % 360 + 540) % 360 - 180);
                // Brakes with back while the heading is more than 40 degrees off and speed is
                // above 0.15, so the bike turns instead of overshooting the corner.
                out.addAll(s.run("look Alex " + yaw + " 0", err > 40 && b.speed() > 0.15 ? "input Alex back" : "input Alex forward", "tick 1"));
            }
        }
        return out;
    }

    @Test
    void thePracticeLoopThroughSixGatesUnlocksTheBike(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 1, "14.5 64 -20.5")) {
            lanes(s);
            assertNotNull(HostSession.find(s.run("act Alex 20 0", "tick 10"), "[title Alex] PRACTICE LOOP"));
            assertTrue(bike(s).hasPassenger(s.host.player("Alex")));
            // The expected Y of 64.45 puts the bike 0.45 above the top face of the pad block at y
            // 63.
            assertEquals(List.of(16.5, 64.45, -18.5), List.of(bike(s).getX(), bike(s).getY(), bike(s).getZ()));
            // These waypoints follow the laid lanes: off the garage floor, up the road to the wide
            // section, round it and back down the road. The messages asserted below show they pass
            // every gate and the finish.
            List<String> out = ride(s, new double[][] {{6.5, -19}, {0.5, -22}, {0.5, -46}, {0.5, -78}, {-9.5, -88}, {-9.5, -95},
                    {-5, -103.5}, {0.5, -103.5}, {5, -103.5}, {9.5, -95}, {9.5, -86}, {0.5, -80}, {0.5, -62}, {0.5, -25}});
            assertNotNull(HostSession.find(out, "[bar Alex] GATE 5 cleared. Next: FINISH"));
            assertNotNull(HostSession.find(out, "[title Alex] HOVER BIKE UNLOCKED"));
        }
        // An offline player's key is the name-based UUID of "OfflinePlayer:" plus the name, the
        // same key HostSession.player writes.
        String alex = UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes()).toString();
        // The file is read after the session has closed, so this checks what reached disk.
        assertTrue(JsonParser.parseString(Files.readString(world.resolve("cyber/progress.json"))).getAsJsonObject()
                .getAsJsonObject("players").getAsJsonObject(alex).getAsJsonObject("bike").get("owned").getAsBoolean());
    }

    @Test
    void anOwnedBikeIsCalledParkedAndStyledWithinItsUnlocks(@TempDir Path world) throws IOException {
        // Alex starts with one mission done and bike.owned already true. Bob has no record.
        HostSession.withProgress(world, 1, "{}", ",\"bike\":{\"owned\":true}");
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "join Bob", "tick 40", "tp Alex 0.5 64 -30.5", "tp Bob 0.5 64 -20.5");
            lanes(s);
            assertNotNull(HostSession.find(s.run("act Alex 21 0", "tick 10"), "[chat Alex] [BIKE] Your MAGENTA bike is here."));
            assertNotNull(bike(s));
            // Colour choice 5 stays locked until all 30 data shards are held, while choice 1 is
            // saved as CYAN.
            assertNotNull(HostSession.find(s.run("act Alex 23 5", "tick 10"), "[bar Alex] GOLD unlocks when you have all 30 data shards"));
            assertNotNull(HostSession.find(s.run("act Alex 23 1", "tick 10"), "[bar Alex] Colour saved: CYAN."));
            assertNotNull(HostSession.find(s.run("act Alex 24 1", "tick 10"), "[bar Alex] Ride one full Skyway lap to unlock SPARK. Nothing changed."));
            assertNotNull(HostSession.find(s.run("act Alex 22 0", "tick 10"), "[bar Alex] Bike parked in the garage."));
            // Parking removes the entity, so bike() finds nothing.
            assertEquals(null, bike(s));
            assertNotNull(HostSession.find(s.run("act Alex 22 0", "tick 10"), "[bar Alex] Your bike is already parked."));
            s.run("act Alex 21 0", "tick 10");
            // The colour saved earlier as choice 1 comes back on the next call.
            assertEquals(1, bike(s).colour(), "the next call shows the saved colour");
            assertNotNull(HostSession.find(s.run("act Bob 0 0", "act Bob 21 0", "tick 10"), "[bar Bob] Finish the practice loop first to own a bike."));
        }
    }

    @Test
    void aRiddenBikeBumpsAWallStopsAtTheLaneEndAndAnIdleOneParksItself(@TempDir Path world) throws IOException {
        HostSession.withProgress(world, 1, "{}", ",\"bike\":{\"owned\":true}");
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40", "fill -4 63 -20 4 63 -2 cyber:asphalt", "tp Alex 0.5 64 -10.5 0 0", "act Alex 21 0", "tick 10", "mount Alex");
            ServerPlayer alex = s.host.player("Alex");
            assertTrue(alex.isPassenger());
            // A wall across the road at the bike's height; the lane under it goes on.
            s.run("fill -4 65 -6 4 66 -6 minecraft:stone", "look Alex 0 0", "input Alex forward", "tick 40");
            HoverBike bike = bike(s);
            // Facing yaw 0 the bike moves toward +z, so it must halt short of the wall's near face
            // at z -6.
            assertTrue(bike.getZ() > -7.5 && bike.getZ() < -6.65, "stopped at the wall: " + bike.getZ());
            double before = bike.speed();
            s.run("tick 1");
            HoverBike.Profile p = bike.profile();
            // The speed after one more tick must equal Profile.step from the previous speed,
            // multiplied by bump(). It is compared as a float because syncedSpeed is one.
            assertEquals((float) (p.step(before, true, false, p.top()) * p.bump()), bike.syncedSpeed(), "each bump scrubs the speed");
            List<String> out = s.run("fill -4 65 -6 4 66 -6 minecraft:air", "tick 80");
            assertNotNull(HostSession.find(out, "[bar Alex] Hover lane ends here. Bikes ride on the dark asphalt lanes only."));
            // The asphalt here ends at z -2, and the bike must stop between z -3 and -1.
            assertTrue(bike(s).getZ() > -3 && bike(s).getZ() < -1, "stopped before the end of the lane: " + bike(s).getZ());
            s.run("input Alex shift", "tick 1");
            assertFalse(alex.isPassenger());
            assertTrue(alex.getY() >= 64, "set down beside the bike");
            // Releases all input and idles 6040 ticks (302 s at 20 ticks a second), enough for the
            // bike to park itself.
            assertNotNull(HostSession.find(s.run("input Alex", "tick 6040"), "[bar Alex] Your hover bike was parked in the garage."));
            assertEquals(null, bike(s));
        }
    }
}
