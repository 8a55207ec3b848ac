/* Stand-in for Minecraft's EntityHitResult: the entity a click met. */
package net.minecraft.world.phys;

import net.minecraft.world.entity.Entity;

public class EntityHitResult extends HitResult {
    public EntityHitResult(Entity entity) {
        super(entity.position());
    }

    @Override public Type getType() { return Type.ENTITY; }
}
