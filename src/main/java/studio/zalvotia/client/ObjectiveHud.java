/*
 * Draws the current objective as one bar at the top left of the HUD, and in build mode a tag under
 * it. The bar text comes from the "objective" object in ClientState plus where, which turns the
 * target coordinates into a distance and a direction relative to the player's facing. The bar is
 * more opaque for fifteen seconds after the objective title changes, and always when reduced
 * motion is on.
 */
package studio.zalvotia.client;

import com.google.gson.JsonObject;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/** Persistent objective line in the top-left HUD, with a distance/bearing readout. */
public final class ObjectiveHud {
    private ObjectiveHud() {}

    /**
     * Time after a title change during which the bar keeps alpha 0xE0 before dropping to 0xB0.
     */
    private static final long SHOW_MS = 15000;

    static void tick() {
    }

    /** Distance + bearing relative to the player's facing, for the mission target. */
    public static String where(JsonObject o) {
        Minecraft client = Minecraft.getInstance();
        LocalPlayer player = client.player;
        String place = ClientState.string(o, "place", "target");
        // Without a player there is no position to measure from, so only the place name is
        // returned.
        if (player == null) return place;
        // in build mode the player is on their own plot
        if (place.equals("YOUR PLOT") && ClientState.boolOf("buildMode", false)) {
            return "YOUR PLOT: you are here";
        }
        // Adding 0.5 aims at the block centre. Missing tx, ty or tz count as 0.
        double dx = ClientState.intOf(o, "tx", 0) + 0.5 - player.getX();
        double dz = ClientState.intOf(o, "tz", 0) + 0.5 - player.getZ();
        double dy = ClientState.intOf(o, "ty", 0) - player.getY();
        // only larger height differences are mentioned
        String vertical = dy >= 12 ? ", above you" : dy >= 4 ? ", upstairs"
                : dy <= -12 ? ", below you" : dy <= -4 ? ", downstairs" : "";
        // Horizontal distance only; height is reported separately by the vertical suffix.
        int distance = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        // Under 5 blocks the distance is dropped. substring(1) removes the leading comma, so ",
        // upstairs" becomes "PLACE: upstairs".
        if (distance < 5) return place + (vertical.isEmpty() ? ": you are here" : ":" + vertical.substring(1));
        // minecraft yaw: 0 = south (+z), 90 = west; bearing = how far off straight ahead
        double wanted = Math.toDegrees(Math.atan2(-dx, dz));
        float off = Mth.wrapDegrees((float) wanted - player.getYRot());
        // Bands by absolute offset: up to 30 degrees is ahead, 135 or more is behind, under 80 is
        // ahead-right or ahead-left, and the rest is to the side.
        String dir = Math.abs(off) <= 30 ? "ahead"
                : Math.abs(off) >= 135 ? "behind you"
                : off > 0 ? (off < 80 ? "ahead, right" : "to your right")
                : (off > -80 ? "ahead, left" : "to your left");
        return place + "  " + distance + " blocks " + dir + vertical;
    }

    public static void extract(GuiGraphicsExtractor g, DeltaTracker tick) {
        Minecraft client = Minecraft.getInstance();
        // Nothing is drawn while any screen is open or before the first state arrives.
        if (client.player == null || client.gui.screen() != null) return;
        if (!ClientState.has()) return;
        var prefs = ClientState.objectOf("prefs");
        boolean hud = ClientState.boolOf(prefs, "hud", true);
        boolean reduce = ClientState.boolOf(prefs, "reducedMotion", false);
        Font font = client.font;
        int x = 4, y = 4;
        long age = System.currentTimeMillis() - ClientState.objectiveChangedAt();
        if (hud) {
            JsonObject obj = ClientState.objectOf("objective");
            // Shows the bound key's current name, falling back to M while the mapping does not
            // exist yet.
            String keyName = ZalvoTiaClient.menuKey() == null
                    ? "M" : ZalvoTiaClient.menuKey().getTranslatedKeyMessage().getString();
            String line = "STEP " + ClientState.string(obj, "step", "") + "  "
                    + ClientState.string(obj, "title", "") + "   >  " + where(obj)
                    + "    " + keyName + " = menu";
            int alpha = reduce || age < SHOW_MS ? 0xE0 : 0xB0;
            int w = font.width(line) + 16;
            g.fill(x, y, x + w, y + 16, alpha << 24 | 0x101720);
            // The stripe and text use the bar alpha plus 0x1F, capped at 0xFF: 0xFF when the bar
            // is 0xE0 and 0xCF when it is 0xB0.
            g.fill(x, y, x + 2, y + 16, Math.min(0xFF, alpha + 0x1F) << 24 | 0x45E1FF);
            g.text(font, line, x + 7, y + 4, Math.min(0xFF, alpha + 0x1F) << 24 | 0xEAF5FA, false);
            y += 20;
        }
        // The tag sits 20 pixels below the bar, or at the very top when the objective bar is
        // turned off.
        if (ClientState.boolOf("buildMode", false)) {
            String tag = "BUILD MODE  your plot";
            int tw = font.width(tag) + 12;
            g.fill(x, y, x + tw, y + 13, 0xD0101720);
            g.outline(x, y, tw, 13, 0xFFE65CFF);
            g.text(font, tag, x + 6, y + 3, 0xFFE65CFF, false);
        }
    }
}
