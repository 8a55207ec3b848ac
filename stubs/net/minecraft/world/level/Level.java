/*
 * Stand-in for Minecraft's Level: block states remembered per position (air elsewhere), the
 * entities in it, scheduled block ticks and the weather. Every position counts as loaded.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(Identifier.parse("dimension"), Identifier.parse("overworld"));

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private boolean raining;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    public boolean isClientSide() { return false; }
    public boolean isLoaded(BlockPos pos) { return true; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = state.isAir() ? blocks.remove(pos) : blocks.put(pos.immutable(), state);
        return !state.equals(old == null ? Blocks.AIR.defaultBlockState() : old);
    }

    public boolean removeBlock(BlockPos pos, boolean moved) { return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL); }

    /** Neighbour updates drive redstone, which the stand-in does not have. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public boolean isRaining() { return raining; }
    public void setRaining(boolean raining) { this.raining = raining; }

    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    /** Entities other than except whose position lies in box and that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && box.contains(e.position()) && filter.test(e)) out.add(e);
        }
        return out;
    }

    /** Every entity still in the level. */
    public List<Entity> getAllEntities() {
        entities.removeIf(Entity::isRemoved);
        return List.copyOf(entities);
    }
}
