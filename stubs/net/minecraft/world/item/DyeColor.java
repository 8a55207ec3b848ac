/* Stand-in for Minecraft's DyeColor: only the colours the mod names. */
package net.minecraft.world.item;

public enum DyeColor {
    LIGHT_GRAY;

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
