/* Stand-in for Minecraft's ClientLevel: block and entity reads through to the server's level, and each particle added is recorded. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ClientLevel implements BlockGetter {
    /** One particle: its kind and position. */
    public record Particle(ParticleOptions kind, Vec3 at) {}

    private final Level level;
    public final List<Particle> particles = new ArrayList<>();

    public ClientLevel(Level level) {
        this.level = level;
    }

    public Iterable<Entity> entitiesForRendering() { return level.getAllEntities(); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    public void addParticle(ParticleOptions kind, boolean force, boolean always, double x, double y, double z, double dx, double dy, double dz) {
        particles.add(new Particle(kind, new Vec3(x, y, z)));
    }
}
