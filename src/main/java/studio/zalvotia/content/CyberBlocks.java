/*
 * Turns each BlockSpec into a registered block and a registered block item and keeps both in
 * spec-keyed maps for later lookup. register() must run before get or state, since the maps start
 * empty and are filled only there. The spec's kind picks the block class and its physical
 * properties, and the light level drives both emitted light and break sound. The nested block
 * classes supply the thin outlines, empty collisions and facing rules those kinds need.
 */
package studio.zalvotia.content;

import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import studio.zalvotia.ZalvoTia;

/**
 * The city's blocks and their items: one block and one block item per
 * {@link BlockSpec}, built according to the spec's kind.
 */
public final class CyberBlocks {

    private CyberBlocks() {
    }

    /**
     * Filled only by register(); an EnumMap, so entries iterate in BlockSpec declaration order.
     */
    public static final Map<BlockSpec, Block> BLOCKS = new EnumMap<>(BlockSpec.class);
    public static final Map<BlockSpec, Item> ITEMS = new EnumMap<>(BlockSpec.class);

    /**
     * Returns null for a spec not yet registered.
     */
    public static Block get(BlockSpec spec) {
        return BLOCKS.get(spec);
    }

    /**
     * Throws NullPointerException if register() has not run, because get then returns null.
     */
    public static BlockState state(BlockSpec spec) {
        return get(spec).defaultBlockState();
    }

    public static void register() {
        for (BlockSpec spec : BlockSpec.values()) {
            Identifier id = ZalvoTia.id(spec.id);
            ResourceKey<Block> blockKey = ResourceKey.create(Registries.BLOCK, id);
            // Copied to a local so the light lambda returns this one constant for every state of
            // the block.
            int light = spec.light;

            // Shared base for every kind: break time 0.5, explosion resistance 6.0, black map
            // colour. For example NEON_CYAN (15) gets glass sound and light 15, while ASPHALT (0)
            // gets metal sound and no light level.
            BlockBehaviour.Properties props = BlockBehaviour.Properties.of()
                    .setId(blockKey)
                    .strength(0.5F, 6.0F)
                    .sound(light > 0 ? SoundType.GLASS : SoundType.METAL)
                    .mapColor(MapColor.COLOR_BLACK);
            if (light > 0) {
                props = props.lightLevel(state -> light);
            }

            // The switch covers every Kind with no default, so a new Kind without a case here will
            // not compile.
            Block block = switch (spec.kind) {
                case CUBE -> new Block(props.forceSolidOn());
                // Painted ground marks: solid, axis-rotated.
                case LANE -> new RotatedPillarBlock(props.forceSolidOn());
                // Hairline light strips: no collision, not solid, easier to break.
                case STRIP -> new StripBlock(props.noCollision().noOcclusion()
                        .forceSolidOff().strength(0.2F, 6.0F));
                // Tubes and rods: no occlusion, not solid.
                case ROD -> new RodBlock(props.noOcclusion().forceSolidOff());
                // Full solid block whose only extra is a horizontal facing.
                case SCREEN -> new ScreenBlock(props.forceSolidOn());
                // Pickups: hollow shell the player walks through.
                case SHARD -> new ShardBlock(props.noCollision().noOcclusion()
                        .forceSolidOff());
            };
            // The block is registered before its item because the BlockItem below wraps this block
            // instance.
            Registry.register(BuiltInRegistries.BLOCK, blockKey, block);
            BLOCKS.put(spec, block);

            // Same identifier as the block, but under the item registry.
            ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, id);
            // The item takes its name from the block's translation key rather than an item key of
            // its own.
            Item item = new BlockItem(block,
                    new Item.Properties().setId(itemKey).useBlockDescriptionPrefix());
            Registry.register(BuiltInRegistries.ITEM, itemKey, item);
            ITEMS.put(spec, item);
        }
    }

    /**
     * A hairline strip along its axis — 4/16 wide, 1/16 tall.
     */
    public static final class StripBlock extends RotatedPillarBlock {
        /**
         * Box units are sixteenths of a block: ALONG_Z spans x 6 to 10, y 0 to 1 and the full z
         * length, a 4-wide strip centred on the block.
         */
        private static final VoxelShape ALONG_Z = Block.box(6, 0, 0, 10, 1, 16);
        private static final VoxelShape ALONG_X = Block.box(0, 0, 6, 16, 1, 10);

        public StripBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos,
                                      CollisionContext context) {
            // Both Y and Z axes give the Z-aligned strip, so a strip placed with the Y axis still
            // lies flat along Z.
            return state.getValue(AXIS) == Direction.Axis.X ? ALONG_X : ALONG_Z;
        }

        // No collision: you walk through the strip.
        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos,
                                               CollisionContext context) {
            // Pairs with noCollision() in the properties, so entities pass through while the thin
            // outline stays targetable.
            return Shapes.empty();
        }
    }

    /**
     * A neon tube: 4/16 thick, along any axis.
     */
    public static final class RodBlock extends RotatedPillarBlock {
        /**
         * Each shape is a 4 by 4 bar through the block centre spanning the full length of one
         * axis.
         */
        private static final VoxelShape Y = Block.box(6, 0, 6, 10, 16, 10);
        private static final VoxelShape X = Block.box(0, 6, 6, 16, 10, 10);
        private static final VoxelShape Z = Block.box(6, 6, 0, 10, 10, 16);

        public RodBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos,
                                      CollisionContext context) {
            // Y is the only axis left for default, giving the upright rod.
            return switch (state.getValue(AXIS)) {
                case X -> X;
                case Z -> Z;
                default -> Y;
            };
        }
    }

    /**
     * A data shard. Collision is empty — you collect by intersecting, not
     * bumping into.
     */
    public static final class ShardBlock extends Block {
        /**
         * A 10 by 12 by 10 box centred horizontally, rising from the floor to 12/16 high.
         */
        private static final VoxelShape OUTLINE = Block.box(3, 0, 3, 13, 12, 13);

        public ShardBlock(BlockBehaviour.Properties properties) {
            super(properties);
        }

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter world, BlockPos pos,
                                      CollisionContext context) {
            return OUTLINE;
        }

        @Override
        protected VoxelShape getCollisionShape(BlockState state, BlockGetter world, BlockPos pos,
                                               CollisionContext context) {
            // Empty collision lets an entity overlap the block space instead of being stopped by
            // it.
            return Shapes.empty();
        }
    }

    /**
     * A screen that faces the player who places it.
     */
    public static final class ScreenBlock extends HorizontalDirectionalBlock {
        public static final MapCodec<ScreenBlock> CODEC = simpleCodec(ScreenBlock::new);

        public ScreenBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // Facing stays north until a placement sets it.
            registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Adds FACING to this block's state definition, which the default state and setValue
            // calls rely on.
            builder.add(FACING);
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Opposite of the placer's horizontal direction: a player looking east places a screen
            // facing west, back toward them.
            return defaultBlockState().setValue(FACING,
                    context.getHorizontalDirection().getOpposite());
        }
    }
}
