/* Stand-in for Minecraft's BlockPlaceContext: who places a block, facing which way. */
package net.minecraft.world.item.context;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext {
    private final Player player;

    public BlockPlaceContext(Player player, BlockHitResult hit) {
        this.player = player;
    }

    public Direction getHorizontalDirection() { return player.getDirection(); }
}
