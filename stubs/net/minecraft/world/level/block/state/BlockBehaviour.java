/* Stand-in for Minecraft's BlockBehaviour: block properties and the overridable shape hooks. */
package net.minecraft.world.level.block.state;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    /**
     * Minecraft's BlockBehaviour gives a full block regardless of the air flag; air gets its empty
     * shape from its own class.
     */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.air ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return properties.hasCollision ? getShape(state, level, pos, context) : Shapes.empty();
    }

    /** The settings a block is built from. */
    public static class Properties {
        public ResourceKey<Block> id;
        public float destroyTime, explosionResistance;
        public SoundType sound = SoundType.STONE;
        public MapColor mapColor = MapColor.NONE;
        public ToIntFunction<BlockState> lightLevel = state -> 0;
        public boolean hasCollision = true, canOcclude = true, air, replaceable;
        public Boolean forceSolid;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }
        public Properties strength(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = resistance;
            return this;
        }
        public Properties sound(SoundType sound) { this.sound = sound; return this; }
        public Properties mapColor(MapColor colour) { this.mapColor = colour; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightLevel = light; return this; }
        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        public Properties forceSolidOn() { forceSolid = true; return this; }
        public Properties forceSolidOff() { forceSolid = false; return this; }
        /**
         * Also drops collision and makes the block replaceable; Minecraft's air() only marks the
         * block as air, and callers add those separately.
         */
        public Properties air() { air = true; return noCollision().replaceable(); }
        public Properties replaceable() { replaceable = true; return this; }
    }
}
