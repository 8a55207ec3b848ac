/* Stand-in for Fabric's UseItemCallback: the first answer that is not PASS wins. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface UseItemCallback {
    /**
     * Registering during a call can throw ConcurrentModificationException; Fabric iterates a
     * snapshot.
     */
    Event<UseItemCallback> EVENT = Event.create(all -> (player, level, hand) -> {
        for (UseItemCallback l : all) {
            InteractionResult r = l.interact(player, level, hand);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand);
}
