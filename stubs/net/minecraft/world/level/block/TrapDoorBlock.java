/* Stand-in for Minecraft's TrapDoorBlock. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class TrapDoorBlock extends HorizontalDirectionalBlock {
    public TrapDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No HALF or WATERLOGGED here; Minecraft's trapdoor states carry both.
        builder.add(FACING, BlockStateProperties.OPEN, BlockStateProperties.POWERED);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(TrapDoorBlock::new); }
}
