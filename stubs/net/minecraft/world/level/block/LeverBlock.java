/* Stand-in for Minecraft's LeverBlock: pull() toggles POWERED. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class LeverBlock extends FaceAttachedHorizontalDirectionalBlock {
    public LeverBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public BlockState pull(BlockState state, ServerLevel level, BlockPos pos, Player player) {
        BlockState pulled = state.setValue(POWERED, !state.getValue(POWERED));
        // Only sets the state; Minecraft's lever also updates neighbours of its attached block.
        level.setBlock(pos, pulled, UPDATE_ALL);
        return pulled;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(LeverBlock::new); }
}
