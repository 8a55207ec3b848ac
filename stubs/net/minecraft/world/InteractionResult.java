/* Stand-in for Minecraft's InteractionResult: how a click was answered. */
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, FAIL, PASS
}
