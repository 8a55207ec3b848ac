/* Stand-in for Minecraft's FenceGateBlock. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Lists no properties, unlike Minecraft's FACING, OPEN, POWERED and IN_WALL.
 */
public class FenceGateBlock extends HorizontalDirectionalBlock {
    public FenceGateBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(FenceGateBlock::new); }
}
