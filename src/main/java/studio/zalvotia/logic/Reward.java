/*
 * Turns a finished mission into a timed HUD card and a scheduled run of sounds and particle
 * bursts. mission builds the Card, stores one per player in CARDS and queues Notes; finale adds a
 * longer queue for the last mission. The tick handler from register plays each Note once its tick
 * arrives and then drops it, while json serves the current card to the HUD until it expires. Both
 * collections are emptied when the server stops, and a player's card is dropped when they
 * disconnect.
 */
package studio.zalvotia.logic;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;

/**
 * The mission-complete ceremony: a HUD card, delayed chime notes and particle
 * bursts. Nothing here changes progress; it only schedules overlays and sounds.
 * State lives in memory, not in the save.
 */
public final class Reward {
    private Reward() {
    }

    /** How long a card stays visible, in ticks. */
    public static final int SHOW_TICKS = 160;

    /** One mission report read by the HUD overlay. */
    public record Card(int seq, long until, String head, String title, String line,
                       String reward, String log, String next) {
    }

    /** Pending scheduled beats, stored as data so nothing runs outside a tick. */
    private record Note(UUID player, BlockPos at, long tick, float pitch, boolean bell, boolean burst) {
    }

    /**
     * Holds at most one card per player; a new mission replaces the previous card.
     */
    private static final Map<UUID, Card> CARDS = new HashMap<>();
    /**
     * Notes stay in insertion order, not tick order, and every note is checked each tick until it
     * is due.
     */
    private static final List<Note> NOTES = new ArrayList<>();
    /**
     * The 0x3FFFFFFF mask keeps the starting value non-negative and about a billion short of int
     * overflow. Each card takes the next number, so two cards with identical text still differ in
     * seq.
     */
    private static int seq = (int) (System.nanoTime() & 0x3FFFFFFF);

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Returns early so that no player lookup happens while nothing is queued.
            if (NOTES.isEmpty()) {
                return;
            }
            long now = server.getTickCount();
            // A note is removed once its tick has passed, whether or not its player is still
            // online; an offline player simply misses it.
            NOTES.removeIf(note -> {
                if (note.tick() > now) {
                    return false;
                }
                ServerPlayer pl = server.getPlayerList().getPlayer(note.player());
                if (pl != null) {
                    // With null as the player, the sound is played for everyone near the note's
                    // position, in whatever level the player is in now.
                    pl.level().playSound(null, note.at(),
                        note.bell() ? SoundEvents.NOTE_BLOCK_BELL.value()
                            : SoundEvents.NOTE_BLOCK_CHIME.value(),
                        SoundSource.BLOCKS, 0.9f, note.pitch());
                }
                if (pl != null && note.burst()) {
                    // Centres the burst on the block: 120 firework and 40 end rod particles with
                    // spread 2.5.
                    sparks(pl, note.at().getX() + 0.5, note.at().getY() + 0.5,
                        note.at().getZ() + 0.5, 120, 2.5);
                }
                return true;
            });
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            CARDS.clear();
            NOTES.clear();
        });
        // Only the card is removed; queued notes for that player are still dropped when due,
        // because the lookup finds no one.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            CARDS.remove(handler.player.getUUID()));
    }

    /** Shows the completion card, notes and sparks for a finished mission. */
    public static void mission(ServerPlayer player, Missions.Mission mission, String line,
                               String reward, BlockPos at) {
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        long now = player.level().getServer().getTickCount();
        String log = Story.logLine(progress, mission.id());
        // The finale is detected when Story.fixed equals the number of missions in Missions.ALL.
        boolean finale = Story.fixed(progress) == Missions.ALL.size();
        if (finale) {
            line += " " + Story.ENDING;
        }
        // The card expires at now + 160 ticks. The reward field stays empty when there is no
        // reward text and gets a prefix otherwise.
        CARDS.put(player.getUUID(), new Card(++seq, now + SHOW_TICKS,
            finale ? "CITY RESTORED: 12 OF 12"
                : "MISSION COMPLETE",
            mission.id() + "  " + mission.title(), line,
            reward.isEmpty() ? "" : "REWARD: " + reward, log,
            "NEXT: " + Guide.objective(progress).title()));
        Fx.done(player, at);
        // three rising bell notes on a delay, then a chime
        float[] glitch = {1.0f, 1.26f, 1.5f};
        // Bells sound at now + 4, + 9 and + 14 with pitches 1.0, 1.26 and 1.5, then the chime at +
        // 19 with pitch 2.0.
        for (int i = 0; i < glitch.length; i++) {
            NOTES.add(new Note(player.getUUID(), at, now + 4 + i * 5L, glitch[i], true, false));
        }
        NOTES.add(new Note(player.getUUID(), at, now + 19, 2.0f, false, false));
        // The finale notes start at now + 30, after this mission's own chime.
        if (finale) {
            finale(player, now, progress.pref("reducedMotion", false));
        }
        // reducedMotion skips this spark burst, but the sounds are queued either way.
        if (!progress.pref("reducedMotion", false)) {
            sparks(player, at.getX() + 0.5, at.getY() + 2.5, at.getZ() + 0.5, 70, 0.9);
        }
        Fx.tag(player, mission.id() + " COMPLETE", line, Fx.OK);
        // Shows the part of the log line after the first colon and the space that follows it.
        Fx.tag(player, "CITY LOG", log.substring(log.indexOf(':') + 2), Fx.CYAN);
    }

    /** Last mission done: a title, a longer chime and bursts around the player. */
    static void finale(ServerPlayer player, long now, boolean reduced) {
        Fx.title(player, "AMPERE CITY IS GLOWING AGAIN",
            "12 of 12 missions done. Keep building: the city is yours.", Fx.OK);
        float[] chime = {1.0f, 1.26f, 1.5f, 2.0f, 1.5f, 1.68f, 2.0f, 2.0f};
        // reduced motion keeps the chime, drops the bursts (a loud particle field)
        double[][] spot = {{0, 14, -10}, {-12, 18, -4}, {12, 18, -4}, {-6, 22, 8}, {6, 22, 8}, {0, 26, 0}};
        // Queues eight notes from now + 30 to now + 93, 9 ticks apart, with bells on even indexes
        // and chimes on odd ones. With reduced off, notes 2 to 7 each burst at one of the six spot
        // offsets, measured from the player's position at call time. Notes 0 and 1, and every note
        // when reduced is on, play at the player's block with no burst.
        for (int i = 0; i < chime.length; i++) {
            boolean beat = !reduced && i >= 2 && (i - 2 < spot.length);
            BlockPos where = beat
                ? BlockPos.containing(player.getX() + spot[i - 2][0],
                    player.getY() + spot[i - 2][1], player.getZ() + spot[i - 2][2])
                : player.blockPosition();
            NOTES.add(new Note(player.getUUID(), where, now + 30 + i * 9L,
                chime[i], (i % 2 == 0), beat));
        }
    }

    /** Firework and end rod particles sent to the given player. */
    public static void sparks(ServerPlayer anchor, double x, double y, double z, int count, double spread) {
        ServerLevel level = anchor.level();
        // Both calls pass the player, so the particles are sent only to that player's client; the
        // end rods number a third of count.
        level.sendParticles(anchor, ParticleTypes.FIREWORK, true, true, x, y, z, count, spread, spread * 0.7, spread, 0.12);
        level.sendParticles(anchor, ParticleTypes.END_ROD, true, true, x, y, z, count / 3, spread * 0.6, spread * 0.5, spread * 0.6, 0.05);
    }

    /** The HUD overlay feed; null once the card has expired. */
    public static JsonObject json(ServerPlayer player) {
        Card card = CARDS.get(player.getUUID());
        if (card == null) {
            return null;
        }
        long now = player.level().getServer().getTickCount();
        // The card stays visible through tick until inclusive, and the first read after that
        // removes it. "left" counts the remaining ticks, for example 160 straight after mission.
        if (now > card.until()) {
            CARDS.remove(player.getUUID());
            return null;
        }
        JsonObject out = new JsonObject();
        out.addProperty("seq", card.seq());
        out.addProperty("left", card.until() - now);
        out.addProperty("head", card.head());
        out.addProperty("title", card.title());
        out.addProperty("line", card.line());
        out.addProperty("reward", card.reward());
        out.addProperty("log", card.log());
        out.addProperty("next", card.next());
        return out;
    }

    /** The card recorded for a player, or null. */
    public static Card card(UUID player) {
        // Unlike json, this can return an expired card until json has removed it.
        return CARDS.get(player);
    }
}
