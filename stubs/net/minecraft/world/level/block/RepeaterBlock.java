/* Stand-in for Minecraft's RepeaterBlock: FACING, DELAY 1..4 and POWERED. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RepeaterBlock extends HorizontalDirectionalBlock {
    public static final IntegerProperty DELAY = BlockStateProperties.DELAY;

    public RepeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // No LOCKED property; Minecraft's repeater states also record whether a side input locks
        // them.
        builder.add(FACING, DELAY, BlockStateProperties.POWERED);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(RepeaterBlock::new); }
}
