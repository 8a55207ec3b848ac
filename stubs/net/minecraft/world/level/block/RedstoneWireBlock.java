/* Stand-in for Minecraft's RedstoneWireBlock: POWER 0..15. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class RedstoneWireBlock extends Block {
    public RedstoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only POWER; Minecraft's wire also has four side-connection properties.
        builder.add(BlockStateProperties.POWER);
    }
}
