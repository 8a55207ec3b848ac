/* Stand-in for Minecraft's BlockStateProperties: the shared properties of vanilla blocks. */
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final BooleanProperty POWERED = BooleanProperty.create("powered");
    public static final BooleanProperty LIT = BooleanProperty.create("lit");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final IntegerProperty POWER = IntegerProperty.create("power", 0, 15);
    public static final IntegerProperty DELAY = IntegerProperty.create("delay", 1, 4);
    /**
     * Lists Y first so any() gives Y; Minecraft's axis property takes X, Y, Z in enum order.
     */
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.Y, Direction.Axis.X, Direction.Axis.Z);
    public static final EnumProperty<Direction> HORIZONTAL_FACING = EnumProperty.create("facing",
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<AttachFace> ATTACH_FACE = EnumProperty.create("face", AttachFace.WALL, AttachFace.FLOOR, AttachFace.CEILING);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.LOWER, DoubleBlockHalf.UPPER);

    private BlockStateProperties() {}
}
