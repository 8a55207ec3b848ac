/* Stand-in for Minecraft's BlockState: a block with one value for each of its properties, equal by value. */
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() { return block; }
    public boolean is(Block other) { return block == other; }
    public boolean isAir() { return block == Blocks.AIR; }
    public boolean canBeReplaced() { return block.properties().replaceable; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> p) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        return (T) values.get(p);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + this);
        if (!p.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + p + " to " + value);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(p, value);
        return new BlockState(block, copy);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return block.collisionShape(this, level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return block.outlineShape(this, level, pos, CollisionContext.empty());
    }

    /** The collision shape covers the whole of that face. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, net.minecraft.core.Direction face) {
        return getCollisionShape(level, pos).covers(face);
    }

    public int getLightEmission() { return block.properties().lightLevel.applyAsInt(this); }

    /**
     * Compares by block and values, since each setValue here builds a fresh state; Minecraft's
     * states are shared instances compared by identity.
     */
    @Override public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    /** "ns:id[prop=value,...]" as the game writes it. */
    @Override public String toString() {
        // Minecraft's BlockState.toString wraps the id as Block{ns:id}; this stub writes the bare
        // id, the form block state commands take.
        StringBuilder out = new StringBuilder(String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block)));
        if (!values.isEmpty()) {
            StringBuilder props = new StringBuilder();
            values.forEach((p, v) -> props.append(props.length() == 0 ? "" : ",").append(p.getName()).append('=').append(v));
            out.append('[').append(props).append(']');
        }
        return out.toString();
    }
}
