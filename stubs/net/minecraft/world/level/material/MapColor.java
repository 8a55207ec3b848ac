/* Stand-in for Minecraft's MapColor. */
package net.minecraft.world.level.material;

public record MapColor(int col) {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
}
