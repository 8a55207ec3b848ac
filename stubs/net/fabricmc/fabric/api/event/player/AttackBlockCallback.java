/* Stand-in for Fabric's AttackBlockCallback: the first answer that is not PASS wins. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface AttackBlockCallback {
    /**
     * Registering a listener during a call can throw ConcurrentModificationException here; Fabric
     * iterates a snapshot array.
     */
    Event<AttackBlockCallback> EVENT = Event.create(all -> (player, level, hand, pos, direction) -> {
        for (AttackBlockCallback l : all) {
            InteractionResult r = l.interact(player, level, hand, pos, direction);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, BlockPos pos, Direction direction);
}
