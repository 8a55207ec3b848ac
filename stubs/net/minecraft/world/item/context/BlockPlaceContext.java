/* Stand-in for Minecraft's BlockPlaceContext: who places a block, where and facing which way. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Player player;
    private final BlockHitResult hit;

    public BlockPlaceContext(Player player, BlockHitResult hit) {
        this.player = player;
        this.hit = hit;
    }

    public Direction getHorizontalDirection() { return player.getDirection(); }

    /** The clicked block's neighbour on the clicked face. */
    public BlockPos getClickedPos() { return hit.getBlockPos().relative(hit.getDirection()); }
}
