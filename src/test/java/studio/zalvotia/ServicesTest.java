/* City services through the host: protection and the plot claim, shards, discoveries, gear, preferences, the tower lift and safe spawn. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

class ServicesTest {
    /**
     * True when any listed entity line names the NEXT STOP marker entity.
     */
    private static boolean marker(HostSession s) {
        return s.run("entities").stream().anyMatch(l -> l.contains("cyber_next_marker"));
    }

    @Test
    void theCityIsProtectedAndTheFirstPlayerInThePlotClaimsIt(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "30.5 64 30.5")) {
            // A stone block is placed and Alex tries to break it outside the plot.
            s.run("set 30 63 30 minecraft:stone", "break Alex 30 63 30");
            assertEquals("[block 30 63 30] minecraft:stone", s.run("block 30 63 30").get(0), "city blocks stay");
            // Alex holds four levers, and using them on a city block is refused, leaving the space
            // above it as air.
            s.run("hold Alex minecraft:lever 4");
            assertNotNull(HostSession.find(s.run("use Alex 30 63 30"), "[bar Alex] This belongs to the city."));
            assertEquals("[block 30 64 30] minecraft:air", s.run("block 30 64 30").get(0));
            ServerPlayer alex = s.host.player("Alex");
            // Outside the plot Alex stays in adventure mode.
            assertEquals(GameType.ADVENTURE, alex.gameMode());

            // The fill spans x -24..23 and z -178..-131, 48 blocks on each side, matching the 48 x
            // 48 claim message.
            List<String> out = s.run("fill -24 63 -178 23 63 -131 cyber:plot_floor", "tp Alex 0.5 64 -150.5", "tick 20");
            assertNotNull(HostSession.find(out, "[chat Alex] [YOUR PLOT] This 48 x 48 square is yours."));
            assertNotNull(HostSession.find(out, "[bar Alex] BUILD MODE ON: this is your plot"));
            // Claiming the plot switches its owner to survival mode.
            assertEquals(GameType.SURVIVAL, alex.gameMode());
            s.run("use Alex 0 63 -152");
            // The use places the lever one block above the clicked floor, and its full state
            // string is compared.
            assertEquals("[block 0 64 -152] minecraft:lever[face=wall,facing=north,powered=false]", s.run("block 0 64 -152").get(0));
            s.run("break Alex 0 64 -152");
            assertEquals("[block 0 64 -152] minecraft:air", s.run("block 0 64 -152").get(0), "the owner breaks in the plot");
            // After the TNT notice, the asphalt use right away shows nothing, while one made 61
            // ticks later shows its own notice.
            s.run("hold Alex minecraft:tnt", "tick 61");
            assertNotNull(HostSession.find(s.run("use Alex 0 63 -152"), "[bar Alex] That item is switched off in AMPERE CITY."));
            s.run("hold Alex cyber:asphalt");
            assertEquals(List.of(), s.run("use Alex 0 63 -152"), "one refusal notice a minute");
            assertNotNull(HostSession.find(s.run("tick 61", "use Alex 0 63 -152"), "[bar Alex] Only build supplies can be placed in your plot."));
            // The refused asphalt is not placed.
            assertEquals("[block 0 64 -152] minecraft:air", s.run("block 0 64 -152").get(0));

            // Bob entering the claimed plot stays in adventure mode because Alex already owns it.
            s.run("join Bob", "tp Bob 2.5 64 -150.5", "tick 20");
            assertEquals(GameType.ADVENTURE, s.host.player("Bob").gameMode(), "the plot has one owner");
            // Leaving the plot returns Alex to adventure mode.
            s.run("tp Alex 0.5 64 8.5", "tick 20");
            assertEquals(GameType.ADVENTURE, alex.gameMode());
        }
    }

    @Test
    void dataShardsAreCollectedOnceWithTheTenthRewarded(@TempDir Path world) throws IOException {
        // Nine shards, S02 to S10, are seeded, so collecting one more reaches the tenth reward.
        HostSession.withProgress(world, 0, "{}", ",\"shards\":[\"S02\",\"S03\",\"S04\",\"S05\",\"S06\",\"S07\",\"S08\",\"S09\",\"S10\"]");
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40", "set -10 64 19 cyber:data_shard");
            // Standing next to the shard for 20 ticks collects it, with no use needed.
            List<String> out = s.run("tp Alex -9.5 64 19.5", "tick 20");
            assertNotNull(HostSession.find(out, "[title Alex] 10 DATA SHARDS! / Reward: the Shard Pedestal plot module."));
            assertNotNull(HostSession.find(out, "[chat Alex] [REWARD] 10 data shards: the Shard Pedestal plot module is unlocked (BUILD tab)."));
            // The collected shard block is swapped for its taken variant.
            assertEquals("[block -10 64 19] cyber:data_shard_taken", s.run("block -10 64 19").get(0));
            // Using the taken block reports the total out of 30 instead of counting it again.
            assertNotNull(HostSession.find(s.run("use Alex -10 64 19"), "[bar Alex] You already collected this data shard (10 / 30)."));
        }
    }

    @Test
    void discoveriesAreRecordedOnceAndTheEighthUnlocksTheKiosk(@TempDir Path world) throws IOException {
        // Seven discoveries are seeded, so the trace becomes the eighth, shown as 8/16.
        HostSession.withProgress(world, 0, "{}", ",\"discoveries\":[\"D2\",\"D3\",\"D4\",\"D5\",\"D6\",\"D7\",\"D8\"]");
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40", "set -22 65 -45 minecraft:stone_button", "tp Alex -21.5 64 -43");
            List<String> out = s.press(-22, 65, -45);
            assertNotNull(HostSession.find(out, "[chat Alex] [DISCOVERY 8/16] Signal Trace: "));
            assertNotNull(HostSession.find(out, "[chat Alex] [REWARD] 8 discoveries: the Info Kiosk plot module is unlocked (BUILD tab)."));
            // The second press records nothing new and shows no count.
            assertNotNull(HostSession.find(s.press(-22, 65, -45), "[chat Alex] [DISCOVERY] Signal Trace (already recorded)"));
        }
    }

    @Test
    void aVisorIsSelectedWornAndTakenOff(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            // Action 41 wears the visor, 40 selects a colour and 42 takes it off; wearing before
            // selecting is refused.
            assertNotNull(HostSession.find(s.run("act Alex 41 0", "tick 10"), "[bar Alex] Select a colour first."));
            assertNotNull(HostSession.find(s.run("act Alex 40 0", "tick 10"), "[bar Alex] Selected: CYAN visor."));
            s.run("act Alex 41 0", "tick 10");
            assertEquals("[inv Alex] head=1 cyber:visor_cyan", s.run("inv Alex").get(0));
            ServerPlayer alex = s.host.player("Alex");
            // Filling slots 0 to 35 with paper leaves no room for the visor when it is taken off.
            for (int i = 0; i < 36; i++) alex.getInventory().setItem(i, new ItemStack(Items.PAPER));
            assertNotNull(HostSession.find(s.run("act Alex 42 0", "tick 10"), "[bar Alex] Inventory full: make room first."));
            alex.getInventory().setItem(5, ItemStack.EMPTY);
            s.run("act Alex 42 0", "tick 10");
            // With only slot 5 freed, the removed visor must land there.
            assertEquals("1 cyber:visor_cyan", alex.getInventory().getItem(5).toString());
            // A foreign item in the head slot blocks wearing the visor.
            alex.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.GLASS));
            assertNotNull(HostSession.find(s.run("act Alex 41 0", "tick 10"), "[bar Alex] Your head slot is in use."));
        }
    }

    @Test
    void preferencesFollowRainAndTheHelpBar(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            s.run("tick 20");
            // After 20 ticks the marker must be present while the help bar is on.
            assertTrue(marker(s), "NEXT STOP shows above THE LAB");
            // Action 60 sets rain from its argument, updating both the saved prefs and the
            // overworld's weather; action 62 with 0 turns the help bar off.
            s.run("act Alex 60 1", "tick 10");
            assertTrue(s.state("Alex", "prefs").getAsJsonObject().get("rain").getAsBoolean());
            assertTrue(s.host.server().overworld().isRaining());
            s.run("act Alex 60 0", "tick 10");
            assertFalse(s.state("Alex", "prefs").getAsJsonObject().get("rain").getAsBoolean());
            s.run("act Alex 62 0", "tick 20");
            assertFalse(marker(s), "help bar off removes the marker");
        }
    }

    @Test
    void theTowerLiftGoesUpAndDown(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 -215")) {
            s.run("set 0 65 -217 minecraft:stone_button", "set 0 141 -217 minecraft:stone_button");
            // The lower lift button carries Alex to the deck at 0.5 140 -213.5.
            assertNotNull(HostSession.find(s.press(0, 65, -217), "[title Alex] OBSERVATION DECK"));
            ServerPlayer alex = s.host.player("Alex");
            assertEquals(List.of(0.5, 140.0, -213.5), List.of(alex.getX(), alex.getY(), alex.getZ()));
            s.run("tp Alex 0.5 140 -215");
            // The upper button, one block above the deck floor, brings Alex back below y 70.
            s.press(0, 141, -217);
            assertTrue(alex.getY() < 70, "back in the lobby");
        }
    }

    @Test
    void aPlayerRespawningBelowTheWorldIsPutBackAtSpawn(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "3 64 3")) {
            // Respawning at y -20, below the world, puts Alex back at the spawn point 0.5 64 8.5.
            s.run("die Alex", "respawn Alex 3 -20 3");
            ServerPlayer alex = s.host.player("Alex");
            assertEquals(List.of(0.5, 64.0, 8.5), List.of(alex.getX(), alex.getY(), alex.getZ()));
        }
    }
}
