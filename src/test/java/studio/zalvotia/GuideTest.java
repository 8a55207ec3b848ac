/* J6 and J7: the city guide desk and the mission hints. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Covers the guide desk and the mission hints for a player with no saved progress. The desk
 * answers both action 11 and a button placed at -10 65 10. The hints of C01 open one per request,
 * while C02's stay shut.
 */
class GuideTest {
    @Test
    void theGuideListsObjectiveMissionsAndSafeReturn(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40");
            List<String> out = s.run("act Alex 11 0", "tick 10");
            assertNotNull(HostSession.find(out, "[chat Alex] [CITY GUIDE] Objective 1/15: Restart the street lights."));
            assertNotNull(HostSession.find(out, "[chat Alex] [MISSIONS] C01 Boot the Street: available.  C02 Two Keys: unavailable."));
            assertNotNull(HostSession.find(out, "[chat Alex] [SAFE RETURN] "));
            // After the guide, a state line for Alex must end with open=0.
            assertNotNull(out.stream().filter(l -> l.startsWith("[state Alex] rev=") && l.endsWith(" open=0")).findFirst().orElse(null));
            s.run("set -10 65 10 minecraft:stone_button", "tp Alex -8.5 64 10.5");
            // Alex is moved 2 blocks from the desk button so the press is in reach.
            assertNotNull(HostSession.find(s.press(-10, 65, 10), "[chat Alex] [CITY GUIDE] Objective 1/15"), "the guide desk button");
        }
    }

    @Test
    void hintsOpenInTurnAndTheAnswerWaitsForAnAttempt(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40");
            assertNotNull(HostSession.find(s.run("act Alex 30 1", "tick 10"),
                    "[chat Alex] [C01 HINT 1/3] Lamps need power before anything else can work."));
            // The second request opens hint 2 of 3.
            assertNotNull(HostSession.find(s.run("act Alex 30 1", "tick 10"), "[chat Alex] [C01 HINT 2/3] "));
            // Hint 3 holds the whole answer, so it waits until the machine has been tried once.
            assertNotNull(HostSession.find(s.run("act Alex 30 1", "tick 10"),
                    "[bar Alex] Try the machine once first: hint 3 gives the whole answer."));
            // Asks for C02's hints while C01 is unfinished.
            assertNotNull(HostSession.find(s.run("act Alex 30 2", "tick 10"),
                    "[bar Alex] Finish the previous mission first: its hints open with it."));
        }
    }
}
