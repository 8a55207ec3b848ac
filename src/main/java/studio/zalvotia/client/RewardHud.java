/*
 * Shows the latest reward from the server state as a card at the top right of the HUD. ClientState
 * passes every update to update, which starts a new card only when the reward's seq differs from
 * the last one seen, so re-sent state does not replay it. extract draws the card each frame from
 * its age, working out position and alpha. The card's height is measured with the same wrapping
 * used to draw its text, so box and rows always match.
 */
package studio.zalvotia.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The reward as an in-game card, top-right in the view: it slides in, is held for eight seconds
 * and fades out. It shows only fresh grants (a new seq); the same seq is never shown twice.
 */
public final class RewardHud {
    private RewardHud() {}

    private static final long SHOW_MS = 8000;
    private static final long SLIDE_MS = 300;
    private static final long FADE_MS = 500;

    /**
     * Integer.MIN_VALUE is also the default when seq is missing. While shownSeq still holds it, a
     * reward without seq counts as already shown.
     */
    private static int shownSeq = Integer.MIN_VALUE;
    private static long shownAt = 0;
    private static JsonObject card = null;

    static void update(JsonObject data) {
        if (!data.has("reward") || !data.get("reward").isJsonObject()) return;
        JsonObject reward = data.getAsJsonObject("reward");
        int seq = ClientState.intOf(reward, "seq", Integer.MIN_VALUE);
        if (seq == shownSeq) return;
        shownSeq = seq;
        shownAt = System.currentTimeMillis();
        card = reward;
    }

    static void clear() {
        // Only the card is dropped; shownSeq is kept, so after a reconnect a reward with the same
        // seq does not appear again.
        card = null;
    }

    /** Whether the reward card is currently on screen. */
    public static boolean showing() {
        return card != null && System.currentTimeMillis() - shownAt < SHOW_MS;
    }

    public static String shownTitle() {
        return card == null ? "" : ClientState.string(card, "title", "");
    }

    public static void extract(GuiGraphicsExtractor g, DeltaTracker tick) {
        Minecraft client = Minecraft.getInstance();
        if (card == null || client.player == null || client.gui.screen() != null) return;
        long age = System.currentTimeMillis() - shownAt;
        // An expired card is dropped here, and later frames return early at the null check.
        if (age > SHOW_MS) {
            card = null;
            return;
        }
        boolean reduce = ClientState.boolOf(ClientState.objectOf("prefs"), "reducedMotion", false);
        Font font = client.font;
        int gw = g.guiWidth();
        // Example: a GUI width of 480 gives min(250, 224) = 224, and a width of 200 gives 84,
        // which is raised to 120.
        int width = Math.max(120, Math.min(250, gw / 2 - 16));
        int rightEdge = gw - 8;
        int x = rightEdge - width;
        int y = 28;
        // Example: at age 150 ms the card is offset by half of width + 12 to the right, and it
        // reaches its place at 300 ms. Reduced motion skips the slide.
        if (!reduce && age < SLIDE_MS) {
            x += (int) ((1F - age / (float) SLIDE_MS) * (width + 12));
        }
        int alpha = 255;
        // Example: at age 7750 ms, alpha is 255 * 250 / 500 = 127. In about the last 16 ms alpha
        // drops below 8 and nothing is drawn.
        if (age > SHOW_MS - FADE_MS) alpha = (int) (255 * Math.max(0, SHOW_MS - age) / FADE_MS);
        if (alpha < 8) return;

        int inner = width - 16;
        String[] sections = {"head", "title", "line", "reward", "log", "next"};
        int[] colours = {0x7CF0B0, 0xEAF5FA, 0xA9B8C8, 0xFFC786, 0x45E1FF, 0xEAF5FA};
        // Height is 8 pixels of padding plus 10 per wrapped row, with a gap of 1 after head and
        // title and 3 after other sections. An empty section still adds its gap.
        int height = 8;
        for (String section : sections) {
            height += lines(font, ClientState.string(card, section, ""), inner, 3).length * 10
                    + (section.equals("title") || section.equals("head") ? 1 : 3);
        }
        // The background alpha is capped at 0xE8 and the outline's at 0xC0, while the stripe and
        // text follow the full fade alpha.
        g.fill(x, y, x + width, y + height, Math.min(0xE8, alpha) << 24 | 0x101720);
        g.fill(x, y, x + 3, y + height, alpha << 24 | 0x7CF0B0); // the achievement stripe
        g.outline(x, y, width, height, Math.min(0xC0, alpha) << 24 | 0x2E3E57);

        int ty = y + 6;
        for (int s = 0; s < sections.length; s++) {
            String[] wrapped = lines(font, ClientState.string(card, sections[s], ""), inner, 3);
            for (String line : wrapped) {
                g.text(font, line, x + 9, ty, alpha << 24 | colours[s], false);
                ty += 10;
            }
            ty += sections[s].equals("title") || sections[s].equals("head") ? 1 : 3;
        }
    }

    /** Word-wrap, capped at {@code maxLines} with an ellipsis. */
    static String[] lines(Font font, String text, int maxWidth, int maxLines) {
        // Null or empty text yields no rows, so the section adds only its gap to the height.
        if (text == null || text.isEmpty()) return new String[0];
        List<String> out = new ArrayList<>();
        String line = "";
        // Greedy fill: a word starts a new row when adding it would exceed maxWidth. The first
        // word of a row is always kept even if it is too wide on its own.
        for (String word : text.split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(candidate) > maxWidth) {
                out.add(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        if (!line.isEmpty()) out.add(line);
        // Rows beyond maxLines are dropped, and the last kept row is cut so that it plus " ..."
        // fits within maxWidth.
        if (out.size() > maxLines) {
            out = new ArrayList<>(out.subList(0, maxLines));
            int last = maxLines - 1;
            out.set(last, font.plainSubstrByWidth(out.get(last), maxWidth - font.width(" ...")) + " ...");
        }
        // The final pass clips any row still wider than maxWidth, which only happens when a single
        // word did not fit.
        for (int i = 0; i < out.size(); i++) { // one long unbroken token
            if (font.width(out.get(i)) > maxWidth) {
                out.set(i, font.plainSubstrByWidth(out.get(i), maxWidth));
            }
        }
        return out.toArray(new String[0]);
    }

}
