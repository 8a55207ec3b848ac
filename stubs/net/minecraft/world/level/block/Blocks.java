/* Stand-in for Minecraft's Blocks: the vanilla blocks the mod names, registered under minecraft ids. */
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air());
    public static final Block STONE = register("stone", Block::new);
    /**
     * A plain block here with no facing or open state; Minecraft's barrel is a BarrelBlock with
     * both.
     */
    public static final Block BARREL = register("barrel", Block::new);
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", Block::new);
    public static final Block CHISELED_POLISHED_BLACKSTONE = register("chiseled_polished_blackstone", Block::new);
    public static final Block POLISHED_BLACKSTONE_STAIRS = register("polished_blackstone_stairs", StairBlock::new);
    /**
     * A plain block here, without the side connections and post that Minecraft's WallBlock states
     * carry.
     */
    public static final Block POLISHED_BLACKSTONE_WALL = register("polished_blackstone_wall", Block::new);
    public static final Block POLISHED_BLACKSTONE_PRESSURE_PLATE = register("polished_blackstone_pressure_plate", PressurePlateBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block IRON_CHAIN = register("iron_chain", RotatedPillarBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block IRON_DOOR = register("iron_door", DoorBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", TrapDoorBlock::new, BlockBehaviour.Properties.of().noOcclusion());
    public static final Block LEVER = register("lever", LeverBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block STONE_BUTTON = register("stone_button", p -> new ButtonBlock(20, p), BlockBehaviour.Properties.of().noCollision());
    public static final Block REDSTONE_LAMP = register("redstone_lamp", RedstoneLampBlock::new);
    public static final Block REDSTONE_TORCH = register("redstone_torch", RedstoneTorchBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block REDSTONE_WALL_TORCH = register("redstone_wall_torch", RedstoneWallTorchBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block REDSTONE_WIRE = register("redstone_wire", RedstoneWireBlock::new, BlockBehaviour.Properties.of().noCollision());
    public static final Block REPEATER = register("repeater", RepeaterBlock::new);
    /**
     * Built without noOcclusion here, though Minecraft's glass does not occlude its neighbours.
     */
    public static final Block GLASS = register("glass", Block::new);
    public static final Block SEA_LANTERN = register("sea_lantern", Block::new);
    public static final Block SHROOMLIGHT = register("shroomlight", Block::new);
    public static final Block TINTED_GLASS = register("tinted_glass", Block::new);
    public static final Block WARPED_STEM = register("warped_stem", RotatedPillarBlock::new);
    public static final Block WARPED_WART_BLOCK = register("warped_wart_block", Block::new);
    /**
     * A plain block here with no fluid level state; Minecraft's water is a LiquidBlock.
     */
    public static final Block WATER = register("water", Block::new, BlockBehaviour.Properties.of().noCollision().replaceable());
    public static final DyedBlocks STAINED_GLASS = new DyedBlocks("stained_glass");

    private Blocks() {}

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory) {
        return register(name, factory, BlockBehaviour.Properties.of());
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory, BlockBehaviour.Properties props) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.parse(name), factory.apply(props));
    }

    /** One block per dye colour, e.g. light_gray_stained_glass. */
    public static final class DyedBlocks {
        private final Map<DyeColor, Block> blocks = new EnumMap<>(DyeColor.class);

        DyedBlocks(String suffix) {
            for (DyeColor c : DyeColor.values()) blocks.put(c, register(c.getName() + "_" + suffix, Block::new));
        }

        public Block pick(DyeColor colour) { return blocks.get(colour); }
    }
}
