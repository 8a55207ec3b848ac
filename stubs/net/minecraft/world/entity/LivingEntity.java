/* Stand-in for Minecraft's LivingEntity: health, equipment slots and fall distance. */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health = 20;
    public double fallDistance;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }

    public void resetFallDistance() { fallDistance = 0; }

    /**
     * Stores the value unchecked; Minecraft clamps it between zero and the maximum health.
     */
    public void setHealth(float health) { this.health = health; }

    @Override public boolean isAlive() { return super.isAlive() && health > 0; }
}
