/* Stand-in for Minecraft's RedstoneWallTorchBlock: a torch on a wall, with FACING. */
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

/**
 * Never unlights from redstone, unlike Minecraft's wall torch.
 */
public class RedstoneWallTorchBlock extends RedstoneTorchBlock {
    public RedstoneWallTorchBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(HorizontalDirectionalBlock.FACING, LIT);
    }
}
