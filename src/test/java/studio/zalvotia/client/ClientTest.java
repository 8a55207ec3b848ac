/* The client side through the host: start, the menu, both HUDs, wayfinding, the bike renderer and the loading artwork (J20 to J26). */
package studio.zalvotia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import studio.zalvotia.HostSession;
import studio.zalvotia.MissionsTest;
import studio.zalvotia.ZalvoTia;
import studio.zalvotia.client.loading.AmpereLoadingArtwork;

/**
 * Each test drives a HostSession with text commands and checks the lines it returns, each tagged
 * with a prefix such as [screen], [hud], [send Alex], [chat Alex] or [particle].
 */
class ClientTest {
    /**
     * This is an exact whole-line match, not a substring search, so the expected text must include
     * the tag prefix and every space.
     */
    private static boolean has(List<String> lines, String line) {
        return lines.contains(line);
    }

    @Test
    void clientStartWiresTheMenuKeyAndClearsOnDisconnect(@TempDir Path world) throws IOException {
        // try-with-resources closes the session at the end of the test, so each test gets its own
        // temporary world.
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            // Index 0 assumes the menu key is the first mapping. KeyMappingHelper keeps mappings
            // in a static list, which lasts for the whole test JVM.
            assertEquals("key.zalvotia.menu", KeyMappingHelper.mappings().get(0).getName());
            assertNotNull(EntityRendererRegistry.get(ZalvoTia.HOVER_BIKE));
            assertTrue(ClientState.ready(), "the state receiver fed the client");
            s.run("leave Alex");
            assertFalse(ClientState.has(), "a disconnect clears the client state");
        }
    }

    @Test
    void theMenuOpensSendsItsActionsAndFollowsTheState(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            s.run("key menu", "tick 10");
            List<String> city = s.run("screen");
            assertTrue(has(city, "[screen] OBJECTIVE 1/15") && has(city, "[screen] Restart the street lights"), city.toString());
            assertTrue(has(s.run("key space", "screen"), "[screen] OBJECTIVE 1/15"), "space stays on the CITY tab");
            // The expected text stops after arg=0, so the rest of the Action record is not
            // compared.
            assertNotNull(HostSession.find(s.run("click RETURN TO ARRIVAL HALL", "tick 10"), "[send Alex] Action[id=10, arg=0,"));
            s.run("click GEAR");
            // Before a colour is picked, WEAR SELECTED gives a tooltip and nothing else: the
            // output must be exactly that one line, so no [send] line may appear.
            assertEquals(List.of("[tooltip] Select a colour first."), s.run("click WEAR SELECTED"));
            List<String> out = s.run("click CYAN", "tick 10");
            assertNotNull(HostSession.find(out, "[send Alex] Action[id=40, arg=0,"));
            assertNotNull(HostSession.find(out, "[bar Alex] Selected: CYAN visor."));
            List<String> gear = s.run("screen");
            // The colour is read from the line right after the SELECTED label, so the screen must
            // print the label and the colour in that order.
            assertEquals("[screen] CYAN", gear.get(gear.indexOf("[screen] SELECTED") + 1), "the GEAR tab follows the state");
            s.run("tick 10", "key 6");
            // Outside the plot, PLACE gives only a tooltip and sends no action.
            assertEquals(List.of("[tooltip] Stand inside your plot (behind the Maker Hall)."), s.run("click PLACE"));
            // The floor runs from x -24 to 23 and z -178 to -131, which is 48 by 48 blocks,
            // matching the BUILD tab's plot size; the teleport puts the player inside it.
            s.run("fill -24 63 -178 23 63 -131 cyber:plot_floor", "tp Alex 0.5 64 -150.5 180 30", "tick 20");
            assertNotNull(HostSession.find(s.run("click PLACE", "tick 10"), "[send Alex] Action[id=50, arg=0,"));
            s.run("tick 10", "key 7");
            // Action 60 carries argument 1 here, while every other action sent in this test
            // carries 0.
            assertNotNull(HostSession.find(s.run("click RAIN: OFF", "tick 10"), "[send Alex] Action[id=60, arg=1,"));
            // Closing from the button sends action 1 and leaves no screen open.
            assertNotNull(HostSession.find(s.run("click BACK TO CITY (Esc)"), "[send Alex] Action[id=1, arg=0,"));
            assertEquals(List.of("[screen] none"), s.run("screen"));
            // The menu is reopened to check that the Esc key is a second way to close it.
            s.run("key menu", "tick 5", "key esc");
            assertEquals(List.of("[screen] none"), s.run("screen"), "Esc closes too");
        }
    }

    @Test
    void everyTabOpensFromItsButton(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            s.run("key menu", "tick 10");
            // Each pair is a tab button and one line its screen must show. CITY comes last, so the
            // loop ends on the tab the menu opened with.
            String[][] tabs = {{"DISTRICT", "NEON EXCHANGE  OPEN"}, {"BIKES", "HOVER BIKE"}, {"CODE", "READY  C01  Boot the Street"},
                    {"GEAR", "VISOR HELMET  /  PREVIEW"}, {"BUILD", "YOUR PLOT  48 x 48"}, {"EXPLORE", "DATA SHARDS  0 / 30"}, {"CITY", "OBJECTIVE 1/15"}};
            for (String[] tab : tabs) {
                s.run("click " + tab[0]);
                assertTrue(s.run("screen").contains("[screen] " + tab[1]), tab[0]);
            }
            s.run("click BIKES");
            // At this progress the practice loop is locked behind C01, so the click yields only a
            // tooltip.
            assertEquals(List.of("[tooltip] Restart the street lights first (C01)."), s.run("click START PRACTICE LOOP"));
            s.run("click CODE");
            assertNotNull(HostSession.find(s.run("click SHOW HINT 1/3", "tick 10"), "[chat Alex] [C01 HINT 1/3]"));
        }
    }

    @Test
    void theObjectiveBarShowsStepDistanceAndBuildMode(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            // The whole line is matched, spacing included. 64 agrees with the flat distance from
            // spawn (x 0.5, z 8.5) to the door marker (x 10.5, z -54.5): sqrt(10² + 63²) ≈ 63.8.
            assertEquals(List.of("[hud] STEP 1/15  Restart the street lights   >  THE LAB  64 blocks ahead    M = menu"), s.run("hud"));
            // This is the same 48 by 48 plot floor as in the menu test; standing on it replaces
            // the objective line with the build-mode line.
            s.run("fill -24 63 -178 23 63 -131 cyber:plot_floor", "tp Alex 0.5 64 -150.5", "tick 20");
            assertTrue(s.run("hud").contains("[hud] BUILD MODE  your plot"));
        }
    }

    @Test
    void aMissionRewardShowsItsCard(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "22.5 64 -52.5")) {
            // No card is shown before the mission is complete.
            assertFalse(RewardHud.showing());
            MissionsTest.bootTheStreet(s);
            List<String> hud = s.run("hud");
            assertTrue(has(hud, "[hud] MISSION COMPLETE") && has(hud, "[hud] C01  Boot the Street"), hud.toString());
            // The card title keeps two spaces between the mission code and its name, the same as
            // the HUD line.
            assertEquals("C01  Boot the Street", RewardHud.shownTitle());
        }
    }

    @Test
    void wayfindingDotsLeadTowardTheObjectiveThenMarkIt(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 0, "0.5 64 8.5")) {
            // The output of this first read is discarded; only the particles read after the next
            // 16 ticks are checked.
            s.run("particles");
            List<String> trail = s.run("tick 16", "particles");
            assertFalse(trail.isEmpty());
            // Spawn is at z 8.5 and THE LAB lies north, toward smaller z, so every trail dot must
            // have a z below the spawn's.
            assertTrue(trail.stream().allMatch(l -> l.startsWith("[particle] minecraft:wax_on ") && z(l) < 8.5), "toward THE LAB, north of spawn: " + trail);
            List<String> marker = s.run("tp Alex 22.5 64 -40.5", "tick 16", "particles");
            // Near the door, the expected marker sits at x 10.50, y 65.70, z -54.50, printed with
            // two decimals.
            assertTrue(marker.contains("[particle] minecraft:wax_on 10.50 65.70 -54.50"), "above THE LAB's door: " + marker);
            // Action 62 with argument 0 turns the help bar off; after that, no guidance particles
            // may appear at all.
            s.run("act Alex 62 0", "tick 16");
            assertEquals(List.of(), s.run("particles"), "the help bar off shows no guidance");
        }
    }

    /**
     * Returns the last space-separated field, the z coordinate. For "[particle] minecraft:wax_on
     * 10.50 65.70 -54.50" that is -54.5.
     */
    private static double z(String particle) {
        String[] f = particle.split(" ");
        return Double.parseDouble(f[f.length - 1]);
    }

    @Test
    void theBikeRendererPicksTheModelOfVariantAndColour(@TempDir Path world) throws IOException {
        try (HostSession s = MissionsTest.start(world, 1, "14.5 64 -20.5")) {
            // The pad block at x 16, z -19 has its centre at 16.5, -18.5, which matches the bike's
            // expected x and z; the practice model is expected.
            s.run("fill 10 63 -39 21 63 -15 cyber:asphalt", "set 16 63 -19 cyber:bike_pad", "act Alex 20 0", "tick 10");
            assertEquals(List.of("[render] cyber:hover_bike 16.50 64.45 -18.50 cyber:hover_bike_practice"), s.run("render"));
        }
    }

    @Test
    void anOwnedBikeRendersInItsColourAndShape(@TempDir Path world) throws IOException {
        // Saved progress is written before the session opens, so Alex joins already holding the
        // bike_spark receipt and an owned bike.
        HostSession.withProgress(world, 1, "{}", ",\"receipts\":[\"welcomed\",\"bike_spark\"],\"bike\":{\"owned\":true}");
        try (HostSession s = new HostSession(world)) {
            s.run("join Alex", "tick 40", "fill -4 63 -20 4 63 -2 cyber:asphalt", "tp Alex 0.5 64 -10.5", "act Alex 23 1", "tick 10", "act Alex 24 1", "tick 10", "act Alex 21 0", "tick 10");
            // Only the model name at the end of the render line is checked, not the position.
            assertTrue(HostSession.find(s.run("render"), "[render] cyber:hover_bike ").endsWith(" cyber:hover_bike_spark_cyan"));
        }
    }

    @Test
    void theLoadingArtworkLoadsThePlaceholderAndDrawsWordmarkAndBar() {
        // No host session is used here; the test works on the client's texture manager directly.
        var textures = Minecraft.getInstance().getTextureManager();
        AmpereLoadingArtwork.register(textures);
        assertEquals(320, textures.contents(AmpereLoadingArtwork.IMAGE).image().getWidth());
        // This extractor is 640 by 360. Its blits, texts and fills fields are read back below to
        // check what was drawn.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(640, 360);
        AmpereLoadingArtwork.draw(g, 0.5F, "Preparing your world", true);
        assertEquals(List.of(AmpereLoadingArtwork.IMAGE), g.blits);
        // A progress of 0.5F shows as 50%, two spaces after the label.
        assertEquals("Preparing your world  50%", g.texts.get(0).text());
        assertTrue(g.fills > 100, "the pixel wordmark is drawn from fills: " + g.fills);
        // The same call in a 200 by 120 window must draw nothing.
        GuiGraphicsExtractor small = new GuiGraphicsExtractor(200, 120);
        AmpereLoadingArtwork.draw(small, 0.5F, "Preparing your world", true);
        assertTrue(small.blits.isEmpty() && small.fills == 0, "too small a window shows no artwork");
    }
}
