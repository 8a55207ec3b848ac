/* J5: SAFE RETURN teleports to spawn and refuses a second return within 100 ticks. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

class SafeReturnTest {
    @Test
    void returnsToTheArrivalHallThenWaits(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            // Alex is moved far from spawn so the return is visible in the position.
            s.run("join Alex", "tick 40", "tp Alex 60 70 -120");
            // Action 10 with argument 0 is SAFE RETURN.
            assertNotNull(HostSession.find(s.run("act Alex 10 0", "tick 10"), "[bar Alex] Back in the Arrival Hall."));
            ServerPlayer alex = s.host.player("Alex");
            // The coordinates 0.5 64 8.5 are the arrival spawn, the centre of a block.
            assertEquals(List.of(0.5, 64.0, 8.5), List.of(alex.getX(), alex.getY(), alex.getZ()));
            // The second try comes only about 10 ticks after the first, inside the 100-tick wait,
            // so it is refused.
            s.run("tp Alex 60 70 -120");
            assertNotNull(HostSession.find(s.run("act Alex 10 0", "tick 10"), "[bar Alex] Wait a few seconds before returning again."));
            // The same player object is checked again, and its x must still be 60 from the
            // teleport.
            assertEquals(60.0, alex.getX());
        }
    }
}
