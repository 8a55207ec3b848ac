/* Stand-in for Fabric's ServerLivingEntityEvents. */
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ServerLivingEntityEvents {
    /**
     * Fabric also has ALLOW_DAMAGE and ALLOW_DEATH.
     */
    public static final Event<AfterDeath> AFTER_DEATH = Event.create(all -> (e, src) -> all.forEach(l -> l.afterDeath(e, src)));

    private ServerLivingEntityEvents() {}

    public interface AfterDeath { void afterDeath(LivingEntity entity, DamageSource source); }
}
