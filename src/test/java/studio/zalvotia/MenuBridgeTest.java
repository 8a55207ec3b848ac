/* J4: the menu bridge answers SYNC and CLOSE at once, queues the rest, and refuses stale or invalid clicks. */
package studio.zalvotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MenuBridgeTest {
    /**
     * Counts only lines that begin with "[state NAME] rev=", so a name that is a prefix of
     * another, such as "Al" against "Alex", never matches because the closing bracket must follow
     * right after it.
     */
    private static long states(List<String> out, String name) {
        return out.stream().filter(l -> l.startsWith("[state " + name + "] rev=")).count();
    }

    @Test
    void syncPushesAtOnceAndCloseEndsTheTimedPushes(@TempDir Path world) {
        // The try-with-resources closes the session when the test ends, so each test works on a
        // fresh server over its own temporary world.
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40");
            // Action 0 with argument 0 is the SYNC request, and exactly one state line must come
            // back from the act alone, before any tick has run.
            assertEquals(1, states(s.run("act Alex 0 0"), "Alex"), "SYNC answers without a tick");
            // Only a lower bound of two pushes in 60 ticks is checked, so the test does not pin
            // the exact push interval.
            assertTrue(states(s.run("tick 60"), "Alex") >= 2, "an open menu is pushed to while watched");
            // Action 1 is CLOSE; after it, 60 ticks must yield no state line for Alex at all.
            s.run("act Alex 1 0");
            assertEquals(0, states(s.run("tick 60"), "Alex"));
        }
    }

    @Test
    void aClickFromAStaleMenuIsRefusedAndRefreshed(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            // Bob acts first, so Alex's menu falls behind; Alex then sends the very same command
            // twice, which shows the refusal comes from the host's record of what Alex last saw,
            // not from the command text.
            s.run("join Alex", "join Bob", "tick 40", "act Bob 30 1", "tick 10");
            List<String> out = s.run("act Alex 30 1", "tick 10");
            assertNotNull(HostSession.find(out, "[bar Alex] The menu was out of date and has been refreshed. Please press again."));
            // Exactly one state push is expected: the refresh that brings Alex's menu up to date
            // after the refusal.
            assertEquals(1, states(out, "Alex"));
            out = s.run("act Alex 30 1", "tick 10");
            assertNotNull(HostSession.find(out, "[chat Alex] [C01 HINT 1/3]"), "the refreshed rev is accepted");
        }
    }

    @Test
    void invalidIdsAndArgumentsAreDropped(@TempDir Path world) {
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40");
            // Id 10 with argument 0 and id 30 with argument 1 are accepted in other tests, so
            // besides the unknown id 99 these vary only the argument; all four must produce no
            // output at all, not even a bar message or state push, even across a tick.
            assertEquals(List.of(), s.run("act Alex 99 0", "act Alex 30 0", "act Alex 30 13", "act Alex 10 1", "tick 10"));
        }
    }
}
