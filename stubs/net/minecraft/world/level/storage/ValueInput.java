/* Stand-in for Minecraft's ValueInput: saved entity data being read. */
package net.minecraft.world.level.storage;

public interface ValueInput {
}
