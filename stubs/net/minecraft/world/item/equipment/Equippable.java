/* Stand-in for Minecraft's Equippable: which slot an item is worn in. */
package net.minecraft.world.item.equipment;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Keeps only three fields; Minecraft's also holds equip sound, camera overlay and allowed
 * entities.
 */
public record Equippable(EquipmentSlot slot, ResourceKey<EquipmentAsset> asset, boolean damageOnHurt) {
    public static Builder builder(EquipmentSlot slot) { return new Builder(slot); }

    public static final class Builder {
        private final EquipmentSlot slot;
        private ResourceKey<EquipmentAsset> asset;
        private boolean damageOnHurt = true;

        Builder(EquipmentSlot slot) { this.slot = slot; }

        public Builder setAsset(ResourceKey<EquipmentAsset> asset) { this.asset = asset; return this; }
        public Builder setDamageOnHurt(boolean damage) { this.damageOnHurt = damage; return this; }
        public Equippable build() { return new Equippable(slot, asset, damageOnHurt); }
    }
}
