/* Stand-in for Minecraft's EquipmentAsset: the look of worn gear. */
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
