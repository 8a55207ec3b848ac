/*
 * Shared player feedback helpers: a colour palette as 0xRRGGBB ints, coloured text built from
 * literal strings, chat, action bar and title senders, block-positioned sounds, and a check that
 * every position in a collection is loaded.
 */
package studio.zalvotia.logic;

import java.util.Collection;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/** Shared micro-feedback vocabulary: chat tags, actionbar bars, click sounds. */
public final class Fx {
    private Fx() {}

    // Palette: cyan = routes/active, magenta = interactive/progress, amber =
    // occupied/selected, white = city power. Same hues in chat, actionbar, bars
    // and neon blocks; never two tones for one meaning.
    public static final int CYAN    = 0x45E1FF; // route, information, active
    public static final int MAGENTA = 0xE65CFF; // act here, interactive, progress
    public static final int AMBER   = 0xFFC786; // occupied, selected, material needed
    public static final int PALE    = 0xEAF5FA; // city-white text
    public static final int WARN    = 0xFF9A7A; // obstacle, locked, danger
    public static final int OK      = 0x7CF0B0; // alive, machine makes power

    public static MutableComponent text(String s, int color) {
        return Component.literal(s).withColor(color);
    }

    /** Plain colored chat line. */
    public static void say(ServerPlayer p, String message, int color) {
        p.sendSystemMessage(text(message, color));
    }

    /** Tagged event line: "[TAG] body" with a colored tag, pale body. */
    public static void tag(ServerPlayer p, String tag, String body, int color) {
        // Example: tag(p, "REWARD", body, MAGENTA) gives a magenta "[REWARD] " followed by the
        // body in pale.
        p.sendSystemMessage(text("[" + tag + "] ", color).append(text(body, PALE)));
    }

    /** Live little bar above the hotbar (progress, reels, blocked...). */
    public static void bar(ServerPlayer p, String message, int color) {
        // The action bar shows one message at a time, so each call replaces the previous one.
        p.sendOverlayMessage(text(message, color));
    }

    /** Big center title (quest start/complete). */
    public static void title(ServerPlayer p, String title, String sub, int color) {
        if (p instanceof FakePlayer) return; // no connection
        if (p.connection == null) return; // nothing to send to
        // Fade in 8 ticks, stay 70, fade out 20.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 70, 20));
        p.connection.send(new ClientboundSetSubtitleTextPacket(text(sub, PALE)));
        p.connection.send(new ClientboundSetTitleTextPacket(text(title, color)));
    }

    public static void sound(ServerPlayer p, BlockPos at, SoundEvent s, float vol, float pitch) {
        // With a null player the sound goes to every nearby listener, this player included, at the
        // block's position.
        p.level().playSound(null, at, s, SoundSource.BLOCKS, vol, pitch);
    }

    public static void click(ServerPlayer p, BlockPos at) {
        // UI_BUTTON_CLICK is a holder and needs .value(), while AMETHYST_BLOCK_CHIME is a plain
        // SoundEvent.
        sound(p, at, SoundEvents.UI_BUTTON_CLICK.value(), 0.4f, 1.4f);
    }

    public static void good(ServerPlayer p, BlockPos at) {
        sound(p, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.0f, 1.2f);
    }

    public static void bad(ServerPlayer p, BlockPos at) {
        sound(p, at, SoundEvents.NOTE_BLOCK_BASS.value(), 0.8f, 0.7f);
    }

    /**
     * An empty collection returns true; the scan stops at the first unloaded position.
     */
    public static boolean allLoaded(ServerLevel level, Collection<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (!level.isLoaded(pos)) return false;
        }
        return true;
    }

    /** Completion chime. */
    public static void done(ServerPlayer p, BlockPos at) {
        sound(p, at, SoundEvents.BEACON_ACTIVATE, 0.9f, 1.3f);
    }
}
