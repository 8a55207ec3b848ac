/* Stand-in for Minecraft's SimpleParticleType: a particle with no settings. */
package net.minecraft.core.particles;

public record SimpleParticleType(String name) implements ParticleOptions {
    @Override
    public String toString() { return "minecraft:" + name; }
}
