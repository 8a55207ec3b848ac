/* Stand-in for Fabric's PlayerBlockBreakEvents: BEFORE allows a break only when every listener does. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fabric also has AFTER and CANCELED events.
 */
public final class PlayerBlockBreakEvents {
    public static final Event<Before> BEFORE = Event.create(all -> (level, player, pos, state, be) -> {
        for (Before l : all) if (!l.beforeBlockBreak(level, player, pos, state, be)) return false;
        return true;
    });

    private PlayerBlockBreakEvents() {}

    public interface Before {
        boolean beforeBlockBreak(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity);
    }
}
