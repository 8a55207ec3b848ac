/* Stand-in for Minecraft's ButtonBlock: press() powers it and a scheduled tick releases it. */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The constructor takes no BlockSetType, which Minecraft's ButtonBlock also needs.
 */
public class ButtonBlock extends FaceAttachedHorizontalDirectionalBlock {
    private final int ticksToStayPressed;

    public ButtonBlock(int ticksToStayPressed, BlockBehaviour.Properties properties) {
        super(properties);
        this.ticksToStayPressed = ticksToStayPressed;
    }

    public void press(BlockState state, ServerLevel level, BlockPos pos, Player player) {
        level.setBlock(pos, state.setValue(POWERED, true), UPDATE_ALL);
        level.scheduleTick(pos, this, ticksToStayPressed);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos) {
        // Releases whenever powered and plays no sound; Minecraft's button stays down while an
        // arrow presses an arrow-sensitive one.
        if (state.getValue(POWERED)) level.setBlock(pos, state.setValue(POWERED, false), UPDATE_ALL);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return simpleCodec(properties -> new ButtonBlock(ticksToStayPressed, properties)); }
}
