/* J3: a first join is welcomed and gets a ready state; a player below the world is put back at spawn, keeping their game mode. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

/**
 * Checks the first join and a rejoin after leaving below the world. With no progress file Alex
 * gets the welcome, story line, first objective and a ready state. The second test leaves at y -12
 * and must come back at spawn with the game mode unchanged.
 */
class JoinTest {
    @Test
    void firstJoinIsWelcomedWithTheFirstObjective(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            // 40 ticks let the join messages and the first state arrive.
            List<String> out = s.run("join Alex", "tick 40");
            assertNotNull(HostSession.find(out, "[chat Alex] AMPERE CITY  |"), "version line");
            assertNotNull(HostSession.find(out, "[title Alex] AMPERE CITY"));
            assertNotNull(HostSession.find(out, "[chat Alex] [STORY] "));
            assertNotNull(HostSession.find(out, "[chat Alex] [OBJECTIVE 1/15] Restart the street lights"));
            assertTrue(s.state("Alex", "ready").getAsBoolean());
            // The objective state carries its step, place name and target coordinates tx, ty and
            // tz.
            JsonObject goal = s.state("Alex", "objective").getAsJsonObject();
            assertEquals("1/15", goal.get("step").getAsString());
            assertEquals("THE LAB", goal.get("place").getAsString());
            assertEquals(List.of(10, 64, -55), List.of(goal.get("tx").getAsInt(), goal.get("ty").getAsInt(), goal.get("tz").getAsInt()));
            assertEquals("Arrival Lounge, Arrival Hall", s.state("Alex", "where").getAsString());
        }
    }

    @Test
    void aPlayerWhoLeftBelowTheWorldRejoinsAtSpawnInTheirGameMode(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            // y -12 is below the world's ground level of 64.
            s.run("join Alex", "tick 40", "tp Alex 30 -12 30");
            // No "Build mode off" line shows the rejoin did not switch the game mode.
            assertNull(HostSession.find(s.run("leave Alex", "join Alex", "tick 10"), "[bar Alex] Build mode off"), "the game mode stays with the player");
            ServerPlayer alex = s.host.player("Alex");
            // Back at the spawn point, feet at y 64.
            assertEquals(List.of(0.5, 64.0, 8.5), List.of(alex.getX(), alex.getY(), alex.getZ()));
        }
    }
}
