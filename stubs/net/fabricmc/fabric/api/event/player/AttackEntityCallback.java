/* Stand-in for Fabric's AttackEntityCallback: the first answer that is not PASS wins. */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

public interface AttackEntityCallback {
    /**
     * Registering a listener during a call can throw ConcurrentModificationException here; Fabric
     * iterates a snapshot array.
     */
    Event<AttackEntityCallback> EVENT = Event.create(all -> (player, level, hand, entity, hit) -> {
        for (AttackEntityCallback l : all) {
            InteractionResult r = l.interact(player, level, hand, entity, hit);
            if (r != InteractionResult.PASS) return r;
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(Player player, Level level, InteractionHand hand, Entity entity, EntityHitResult hit);
}
