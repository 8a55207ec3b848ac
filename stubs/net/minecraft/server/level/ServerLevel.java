/* Stand-in for Minecraft's ServerLevel: the overworld of the stand-in server, with its game time and block ticks. */
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private long gameTime;
    private final List<ScheduledTick> ticks = new ArrayList<>();
    /** Chunks (ChunkPos.asLong) whose saved entities are still loading, as they load after the chunk's blocks. */
    public final Set<Long> entitiesLoading = new HashSet<>();

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    public ServerLevel(MinecraftServer server) {
        super(OVERWORLD);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }
    public long getGameTime() { return gameTime; }

    public boolean areEntitiesLoaded(long chunk) { return !entitiesLoading.contains(chunk); }

    public List<ServerPlayer> players() { return server.getPlayerList().getPlayers(); }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Duplicates are kept and each one runs, whereas Minecraft drops a tick already scheduled
        // for the same block and position.
        ticks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    /** One game tick: due block ticks, then every entity's tick. */
    public void tick() {
        gameTime++;
        List<ScheduledTick> due = new ArrayList<>();
        for (Iterator<ScheduledTick> it = ticks.iterator(); it.hasNext(); ) {
            ScheduledTick t = it.next();
            if (t.due() <= gameTime) { due.add(t); it.remove(); }
        }
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (state.getBlock() == t.block()) t.block().tick(state, this, t.pos());
        }
        for (Entity e : getAllEntities()) if (!e.isRemoved()) e.tick();
        // Riders are carried along with their vehicles.
        for (ServerPlayer p : players()) {
            Entity vehicle = p.getVehicle();
            if (vehicle != null) p.setPos(vehicle.getX(), vehicle.getY() + vehicle.getType().getHeight(), vehicle.getZ());
        }
    }

    /** Sounds are not played in the stand-in. */
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
    }

    /** Particles are not drawn by the server stand-in. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        // Returns count, whereas Minecraft returns how many players the particles were sent to.
        return count;
    }

    public <T extends ParticleOptions> int sendParticles(ServerPlayer to, T particle, boolean force, boolean always,
                                                         double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return count;
    }
}
