/* Stand-in for Minecraft's EntityRenderState: what a renderer extracted from an entity for one frame. */
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public double x, y, z;
    /** Packed light: block light in bits 4-7, sky light in bits 20-23. */
    public int lightCoords = 15 << 4 | 15 << 20;
    public int outlineColor;
}
