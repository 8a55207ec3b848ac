/* Stand-in for Minecraft's ParticleTypes: the particles the mod emits. */
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType("end_rod");
    public static final SimpleParticleType FIREWORK = new SimpleParticleType("firework");
    public static final SimpleParticleType WAX_ON = new SimpleParticleType("wax_on");

    private ParticleTypes() {}
}
