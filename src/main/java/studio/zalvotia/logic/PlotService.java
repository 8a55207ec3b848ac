/*
 * Defines a fixed catalogue of buildable modules, each a list of block parts offset from a base
 * cell, and lets a player place, rotate, remove and undo them inside their own plot. Placement
 * works out each part's cell through rotate and its block state through orient, and writes blocks
 * only after every cell passes the plot, replaceability and support tests in tryPlace. A capped
 * JSON history in the player's progress stores module id, base cell and facing. From that,
 * removeLast, rotateLast and undo recompute the same cells later, and they refuse to act when
 * intact finds a block swapped out. Separately it hands out a rate-limited supply kit, keeps the
 * whitelist of placeable items that register fills, and runs a two-press circuit check that grants
 * plot_circuit. LAST_SUPPLY and CHECK_STAGE are in-memory maps keyed by player UUID and are
 * emptied when the server stops.
 */
package studio.zalvotia.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.RedstoneTorchBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

// The player plot: unlockable modules placed from the BUILD tab, a supply kit of the only blocks
// that may be placed there, and an undo history of module actions.
public final class PlotService {
    /**
     * Private constructor: the class only holds static state and methods.
     */
    private PlotService() {
    }

    /**
     * One block of a module: (dx, dy, dz) is its offset from the base cell for a south-facing
     * module, and dy 0 is the ground layer that tryPlace checks for support. When local is not
     * null it is the part's own horizontal facing in that south-facing frame, and orient turns it
     * with the module; when null, orient falls back to the module's facing.
     */
    public record Part(int dx, int dy, int dz, BlockState state, Direction local) {
        /**
         * Shorthand for parts with no direction of their own, leaving local null.
         */
        public Part(int dx, int dy, int dz, BlockState state) {
            this(dx, dy, dz, state, null);
        }
    }

    /**
     * A catalogue entry keyed by id. The order of parts matters: tryPlace, intact and clear all
     * walk the list and pair part i with the cell computed for it.
     */
    public record Module(String id, String name, String role, List<Part> parts) {
    }

    /**
     * Insertion-ordered, so the index that place receives maps to a fixed module: index 0 is
     * wall_panel, 1 is bench, and so on in the order of the add calls below.
     */
    public static final Map<String, Module> MODULES = new LinkedHashMap<>();
    /**
     * Server tick of each player's last supply hand-out, compared against the server's tick count
     * since start; it is cleared when the server stops so old values never meet a fresh counter.
     */
    private static final Map<UUID, Long> LAST_SUPPLY = new HashMap<>();
    // two-stage circuit verification: trigger on with lamp lit, then trigger off with lamp dark
    private static final Map<UUID, Integer> CHECK_STAGE = new HashMap<>();
    // every module placement is reversible: the last HISTORY actions can each be undone, in order
    private static final int HISTORY = 10;

    /**
     * Registers a module under its id; reusing an id replaces the earlier entry but keeps its
     * original position in the order, and so its index.
     */
    private static void add(String id, String name, String role, List<Part> parts) {
        MODULES.put(id, new Module(id, name, role, parts));
    }

    static {
        // BlockState values are immutable, so one instance serves every part that uses it.
        BlockState panel = CyberBlocks.state(BlockSpec.FACADE_PANEL);
        add("wall_panel", "Wall Panel", "Wall: 3 x 3 facade with a lit window", List.of(
                new Part(-1, 0, 0, panel), new Part(0, 0, 0, panel), new Part(1, 0, 0, panel),
                new Part(-1, 1, 0, panel), new Part(0, 1, 0, CyberBlocks.state(BlockSpec.WINDOW_CYAN)),
                new Part(1, 1, 0, panel),
                new Part(-1, 2, 0, panel), new Part(0, 2, 0, panel), new Part(1, 2, 0, panel)));
        add("bench", "Bench", "Furniture: a three-seat bench", List.of(
                new Part(-1, 0, 0, Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState()),
                new Part(0, 0, 0, Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState()),
                new Part(1, 0, 0, Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState())));
        add("lamp_post", "Signal Lamp", "Output: a lamp that lights when a signal reaches it", List.of(
                new Part(0, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState()),
                new Part(0, 1, 0, CyberBlocks.state(BlockSpec.SIGN_BACKING))));
        add("sensor_pad", "Sensor Pad", "Trigger: sends a signal while someone stands on it", List.of(
                new Part(0, 0, 0, Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE.defaultBlockState()),
                new Part(-1, 0, 0, CyberBlocks.state(BlockSpec.LANE_LIGHT)),
                new Part(1, 0, 0, CyberBlocks.state(BlockSpec.LANE_LIGHT))));
        add("lever_post", "Lever Post", "Trigger: a switch that stays on or off", List.of(
                new Part(0, 0, 0, CyberBlocks.state(BlockSpec.CONSOLE)),
                new Part(0, 1, 0, Blocks.LEVER.defaultBlockState()
                        .setValue(LeverBlock.FACE, AttachFace.FLOOR))));
        // The door's lower half sits at dy 0 and its upper half at dy 1, each with HALF set
        // explicitly so the two parts form one door between the side columns.
        add("door_frame", "Logic Door", "Output: an iron door that opens while it receives a signal", List.of(
                new Part(-1, 0, 0, panel), new Part(-1, 1, 0, panel), new Part(-1, 2, 0, panel),
                new Part(1, 0, 0, panel), new Part(1, 1, 0, panel), new Part(1, 2, 0, panel),
                new Part(-1, 3, 0, panel), new Part(0, 3, 0, CyberBlocks.state(BlockSpec.NEON_MAGENTA)),
                new Part(1, 3, 0, panel),
                new Part(0, 0, 0, Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)),
                new Part(0, 1, 0, Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER))));
        BlockState backing = CyberBlocks.state(BlockSpec.SIGN_BACKING);
        add("lantern_row", "Lantern Row", "Output: three lamps in a row; each lights when a signal reaches it", List.of(
                new Part(-1, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState()),
                new Part(0, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState()),
                new Part(1, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState()),
                new Part(-1, 1, 0, backing), new Part(0, 1, 0, backing), new Part(1, 1, 0, backing)));
        add("charge_gauge", "Charge Gauge", "Decoration: a three-cell charge gauge (not a working meter)", List.of(
                new Part(0, 0, 0, CyberBlocks.state(BlockSpec.CONSOLE)),
                new Part(0, 1, 0, CyberBlocks.state(BlockSpec.NEON_CYAN)),
                new Part(0, 2, 0, CyberBlocks.state(BlockSpec.NEON_CYAN)),
                new Part(0, 3, 0, backing)));
        add("crossing_button", "Crossing Button", "Trigger: a button that sends one short pulse when pressed (an event)", List.of(
                new Part(0, 0, 0, CyberBlocks.state(BlockSpec.CONSOLE)),
                new Part(0, 1, 0, Blocks.STONE_BUTTON.defaultBlockState().setValue(ButtonBlock.FACE, AttachFace.FLOOR))));
        add("shard_pedestal", "Shard Pedestal", "Decoration: a data shard on a pedestal (your 10-shard reward)", List.of(
                new Part(0, 0, 0, panel),
                new Part(0, 1, 0, CyberBlocks.state(BlockSpec.DATA_SHARD))));
        // A pressure plate in front of an iron door: trigger and output in one module.
        add("auto_door", "Automatic Door", "Input and output in one: a pressure plate opens the iron door while someone stands on it", List.of(
                new Part(-1, 0, 0, panel), new Part(-1, 1, 0, panel), new Part(-1, 2, 0, panel),
                new Part(1, 0, 0, panel), new Part(1, 1, 0, panel), new Part(1, 2, 0, panel),
                new Part(-1, 3, 0, panel), new Part(0, 3, 0, CyberBlocks.state(BlockSpec.NEON_CYAN)), new Part(1, 3, 0, panel),
                new Part(0, 0, 0, Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)),
                new Part(0, 1, 0, Blocks.IRON_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)),
                new Part(0, 0, 1, Blocks.POLISHED_BLACKSTONE_PRESSURE_PLATE.defaultBlockState())));
        add("traffic_light", "Traffic Light", "Decoration: a crossing light like the Testing Yard's (not wired)", List.of(
                new Part(0, 0, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(0, 1, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(0, 2, 0, CyberBlocks.state(BlockSpec.SIGNAL_GREEN)),
                new Part(0, 3, 0, CyberBlocks.state(BlockSpec.NEON_AMBER)),
                new Part(0, 4, 0, CyberBlocks.state(BlockSpec.SIGNAL_RED)),
                new Part(0, 5, 0, backing)));
        add("lift_call", "Lift Call Panel", "Trigger: a call button on a lit panel (one pulse per press)", List.of(
                new Part(0, 0, 0, CyberBlocks.state(BlockSpec.CONSOLE)),
                new Part(0, 1, 0, Blocks.STONE_BUTTON.defaultBlockState().setValue(ButtonBlock.FACE, AttachFace.FLOOR)),
                new Part(-1, 0, 0, CyberBlocks.state(BlockSpec.NEON_CYAN)),
                new Part(1, 0, 0, CyberBlocks.state(BlockSpec.NEON_CYAN))));
        add("festival_lights", "Festival Lights", "Decoration: two posts with a string of lights (your Garden Festival reward)", List.of(
                new Part(-2, 0, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(-2, 1, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(2, 0, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(2, 1, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(-2, 2, 0, CyberBlocks.state(BlockSpec.NEON_AMBER)),
                new Part(2, 2, 0, CyberBlocks.state(BlockSpec.NEON_AMBER)),
                new Part(-1, 2, 0, Blocks.IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X)),
                new Part(0, 2, 0, CyberBlocks.state(BlockSpec.NEON_MAGENTA)),
                new Part(1, 2, 0, Blocks.IRON_CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X))));
        add("info_kiosk", "Info Kiosk", "Decoration: a city-map kiosk (your 8-discovery reward)", List.of(
                new Part(0, 0, 0, CyberBlocks.state(BlockSpec.CONSOLE)),
                new Part(0, 1, 0, CyberBlocks.state(BlockSpec.SCREEN_MAP)),
                new Part(0, 2, 0, backing)));
        add("neon_tree", "Neon Tree", "Decoration: a small glowing tree (your 20-shard reward)", List.of(
                new Part(0, 0, 0, Blocks.WARPED_STEM.defaultBlockState()),
                new Part(0, 1, 0, Blocks.WARPED_STEM.defaultBlockState()),
                new Part(0, 2, 0, Blocks.SHROOMLIGHT.defaultBlockState()),
                new Part(-1, 2, 0, Blocks.WARPED_WART_BLOCK.defaultBlockState()),
                new Part(1, 2, 0, Blocks.WARPED_WART_BLOCK.defaultBlockState()),
                new Part(0, 2, -1, Blocks.WARPED_WART_BLOCK.defaultBlockState()),
                new Part(0, 2, 1, Blocks.WARPED_WART_BLOCK.defaultBlockState()),
                new Part(0, 3, 0, Blocks.WARPED_WART_BLOCK.defaultBlockState())));
        // A signal gated by a lever: torches, dust and a wall torch output on the front
        BlockState dark = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        // The lever at dx 2 and the wall torch at dz 1 carry local directions EAST and SOUTH, so
        // orient turns them with the module. The wire starts in its default shape and the torches
        // in their listed states; both are settled after placement by tryPlace's dust pass and
        // scheduled torch ticks.
        add("key_gate", "Key Gate", "Condition: a signal in on the left comes out the front torch only IF the key is ON", List.of(
                new Part(-1, 0, 0, dark), new Part(0, 0, 0, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()), new Part(1, 0, 0, dark),
                new Part(0, 1, 0, Blocks.REDSTONE_WIRE.defaultBlockState()),
                new Part(-1, 1, 0, Blocks.REDSTONE_TORCH.defaultBlockState()), new Part(1, 1, 0, Blocks.REDSTONE_TORCH.defaultBlockState()),
                new Part(2, 0, 0, Blocks.LEVER.defaultBlockState().setValue(LeverBlock.FACE, AttachFace.WALL), Direction.EAST),
                new Part(0, 0, 1, Blocks.REDSTONE_WALL_TORCH.defaultBlockState().setValue(RedstoneWallTorchBlock.LIT, false), Direction.SOUTH)));
        // Delay-4 repeaters between the lamps make a signal into the left end light them one after another.
        BlockState fourTicks = Blocks.REPEATER.defaultBlockState()
                .setValue(RepeaterBlock.DELAY, 4);
        // All three repeaters carry local direction WEST, so they keep the same orientation
        // relative to the lamps whichever way the module faces.
        add("lamp_chain", "Lamp Chain", "Sequence: a signal into its left end lights its three lamps one after another", List.of(
                new Part(-3, 0, 0, fourTicks, Direction.WEST), new Part(-2, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState()),
                new Part(-1, 0, 0, fourTicks, Direction.WEST), new Part(0, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState()),
                new Part(1, 0, 0, fourTicks, Direction.WEST), new Part(2, 0, 0, Blocks.REDSTONE_LAMP.defaultBlockState())));
        add("district_flag", "District Flag", "Decoration: a lit flag for a district that is built and proven (your C12 reward)", List.of(
                new Part(0, 0, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(0, 1, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(0, 2, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(0, 3, 0, Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState()),
                new Part(0, 4, 0, CyberBlocks.state(BlockSpec.NEON_PALE)),
                new Part(1, 3, 0, CyberBlocks.state(BlockSpec.NEON_CYAN)),
                new Part(2, 3, 0, CyberBlocks.state(BlockSpec.NEON_MAGENTA)),
                new Part(1, 2, 0, CyberBlocks.state(BlockSpec.NEON_MAGENTA)),
                new Part(2, 2, 0, CyberBlocks.state(BlockSpec.NEON_CYAN))));
    }

    /**
     * Modules usable with no progress at all; every other id needs its flag in PlayerProgress.
     */
    public static final List<String> STARTER = List.of("wall_panel", "bench");

    /**
     * True for a starter id, otherwise whatever PlayerProgress.module reports for that id.
     */
    public static boolean unlocked(PlayerProgress s, String id) {
        return STARTER.contains(id) || s.module(id);
    }

    /** The supply kit: the same elements that may be placed in the plot. */
    private static List<ItemStack> supplies() {
        // Built fresh on every call; the counts are the targets that giveSupplies compares each
        // player's held total against.
        List<ItemStack> s = new ArrayList<>();
        s.add(new ItemStack(Items.REDSTONE, 64));
        s.add(new ItemStack(Items.LEVER, 8));
        s.add(new ItemStack(Items.STONE_BUTTON, 8));
        s.add(new ItemStack(Items.POLISHED_BLACKSTONE_PRESSURE_PLATE, 8));
        s.add(new ItemStack(Items.REDSTONE_LAMP, 16));
        s.add(new ItemStack(Items.REDSTONE_TORCH, 16));
        s.add(new ItemStack(Items.REPEATER, 8));
        s.add(new ItemStack(Items.IRON_DOOR, 2));
        s.add(new ItemStack(Items.GLASS, 32));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.FACADE_PANEL), 64));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.PLAZA_TILE), 64));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.NEON_CYAN), 32));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.NEON_MAGENTA), 32));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.NEON_AMBER), 32));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.WINDOW_CYAN), 16));
        s.add(new ItemStack(CyberBlocks.ITEMS.get(BlockSpec.NEON_ROD_CYAN), 16));
        return s;
    }

    /**
     * Whitelist filled by register; until register runs it is empty and allowedPlacement rejects
     * every stack.
     */
    private static final Set<Item> ALLOWED = new HashSet<>();

    /** Is this stack one of the exact elements you can place in your plot? */
    public static boolean allowedPlacement(ItemStack stack) {
        // Only the item type is compared, so stack size and any extra data on the stack play no
        // part.
        return ALLOWED.contains(stack.getItem());
    }

    /**
     * Must run once at start-up: it fills ALLOWED, hooks the server-stopped cleanup and defines
     * the plot entry hologram.
     */
    public static void register() {
        // This list holds the same item types as supplies(), so every block handed out in the kit
        // can be placed in the plot and nothing else can.
        ALLOWED.addAll(List.of(Items.REDSTONE, Items.LEVER, Items.STONE_BUTTON, Items.POLISHED_BLACKSTONE_PRESSURE_PLATE,
                Items.REDSTONE_LAMP, Items.REDSTONE_TORCH, Items.REPEATER, Items.IRON_DOOR,
                Items.GLASS, CyberBlocks.ITEMS.get(BlockSpec.FACADE_PANEL), CyberBlocks.ITEMS.get(BlockSpec.PLAZA_TILE), CyberBlocks.ITEMS.get(BlockSpec.NEON_CYAN),
                CyberBlocks.ITEMS.get(BlockSpec.NEON_MAGENTA), CyberBlocks.ITEMS.get(BlockSpec.NEON_AMBER),
                CyberBlocks.ITEMS.get(BlockSpec.WINDOW_CYAN), CyberBlocks.ITEMS.get(BlockSpec.NEON_ROD_CYAN)));
        // Emptying both maps on stop keeps supply timestamps and half-finished circuit checks from
        // carrying into the next server run.
        ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
            LAST_SUPPLY.clear();
            CHECK_STAGE.clear();
        });
        Holograms.define("plot_entry", new Vec3(0.5, 67.6, -129.5), 200, 0xA0101720, 1.4f,
                Fx.text("YOUR PLOT\n", Fx.MAGENTA).append(Fx.text("Build here.\nM > BUILD: modules + supplies", Fx.PALE)));
    }

    /**
     * maker_visit is granted before the messages and the supply hand-out, so the visit counts even
     * while the supply cooldown is still running.
     */
    public static void terminal(ServerPlayer p) {
        ProgressStore.player(p.getUUID()).grant("maker_visit");
        Fx.tag(p, "BUILD TERMINAL", "Your plot is through the back door of this hall. Inside it you can build freely.", Fx.MAGENTA);
        Fx.tag(p, "BUILD", "Press M > BUILD to place modules. Try: Signal Lamp + Lever Post, then connect them with redstone.", Fx.PALE);
        giveSupplies(p);
    }

    /** Gives the supply kit at most once every 1200 ticks. */
    public static void giveSupplies(ServerPlayer p) {
        // Ticks since this server started; comparing with LAST_SUPPLY holds up because that map is
        // cleared on stop.
        long now = p.level().getServer().getTickCount();
        // A player never supplied gets -10000, far enough back that the 1200-tick test below
        // passes from the first tick.
        long last = LAST_SUPPLY.getOrDefault(p.getUUID(), -10000L);
        // Example: at tick 5000 with a last hand-out at 4400, 600 ticks have passed, so the bar
        // shows (1200 - 600) / 20 = 30 s, with integer division rounding down.
        if (now - last < 1200) {
            Fx.bar(p, "Supplies refill in " + (1200 - (now - last)) / 20 + " s.", Fx.AMBER);
            return;
        }
        // The timestamp is stored before anything is handed out, so the cooldown starts even when
        // every item is skipped because the player already holds enough.
        LAST_SUPPLY.put(p.getUUID(), now);
        // Top up only: an item the player already holds at least a full kit stack of is skipped.
        int added = 0, full = 0;
        for (ItemStack want : supplies()) {
            // Compares the total held across all slots with the kit size: holding 64 redstone
            // skips it, while holding 40 adds a whole new 64-stack, for 104.
            if (count(p, want.getItem()) >= want.getCount()) continue;
            // A copy is added so the list's stack is never handed to the inventory itself; a false
            // result counts the stack as not fitting.
            if (p.getInventory().add(want.copy())) added++;
            else full++;
        }
        // Sends the changed slots to the client right away.
        p.inventoryMenu.broadcastChanges();
        Fx.tag(p, "SUPPLIES", added + " supply stacks added" + (full > 0 ? ", " + full
            + " did not fit (inventory full)" : "") + ". Only these blocks can be placed in your plot.", Fx.CYAN);
    }

    /**
     * Sums this item's count over every slot the inventory exposes, index 0 through
     * getContainerSize() - 1.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            var st = p.getInventory().getItem(i);
            if (st.is(item)) n += st.getCount();
        }
        return n;
    }

    /** Rotate module-local (dx,dz) to a facing, relative to origin. */
    public static BlockPos rotate(int dx, int dz, Direction facing, BlockPos origin, int dy) {
        // Maps a south-facing offset into world space by quarter turns around the base; dy is
        // never rotated. Example with dx 1, dz 0: SOUTH gives +1 x, NORTH gives -1 x, EAST gives
        // -1 z and WEST gives +1 z.
        return switch (facing) {
            case SOUTH -> origin.offset(dx, dy, dz);
            case NORTH -> origin.offset(-dx, dy, -dz);
            case EAST -> origin.offset(dz, dy, -dx);
            // Covers WEST and any other value, including UP or DOWN.
            default -> origin.offset(-dz, dy, dx);
        };
    }

    /** Turns a part's local direction (given for a south-facing module) to the module's facing. */
    static Direction turn(Direction local, Direction facing) {
        // Matches rotate: a part pointing SOUTH in the local frame ends up pointing the module's
        // facing. For example, EAST gives SOUTH.getCounterClockWise(), which is EAST, and WEST
        // gives SOUTH.getClockWise(), which is WEST.
        return switch (facing) {
            case SOUTH -> local;
            case NORTH -> local.getOpposite();
            case EAST -> local.getCounterClockWise();
            default -> local.getClockWise();
        };
    }

    /** The state a part is placed with: a part with its own local direction is turned with the module;
     *  any other facing block faces the module's facing (stairs the opposite way). */
    public static BlockState orient(Part part, Direction facing) {
        // Three cases: a part with its own local direction is turned; any other block with
        // HORIZONTAL_FACING faces the module's facing; blocks without that property keep their
        // state.
        BlockState s = part.state();
        // A local direction on a block without HORIZONTAL_FACING is ignored, and the block falls
        // through to the plain return.
        if (part.local() != null && s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING, turn(part.local(), facing));
        // Example on an EAST-facing bench: the stairs get WEST, while a door or lever with no
        // local direction would get EAST.
        if (s.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return s.setValue(BlockStateProperties.HORIZONTAL_FACING,
                s.getBlock() instanceof StairBlock
                    ? facing.getOpposite() : facing);
        return s;
    }

    /** Place module [idx] in your plot on the block top you are looking at; facing = your look. */
    public static void place(ServerPlayer p, int idx) {
        // An index outside the catalogue is rejected without any message.
        if (idx < 0 || idx >= MODULES.size()) return;
        PlayerProgress s = ProgressStore.player(p.getUUID());
        // Copies the values into a list to index them in insertion order; for example, idx 2 is
        // lamp_post.
        Module m = new ArrayList<>(MODULES.values()).get(idx);
        if (!unlocked(s, m.id())) {
            Fx.bar(p, m.name() + " is locked. " + unlockHint(m.id()), Fx.AMBER);
            return;
        }
        // The player's feet must be inside the plot and the player must own it; tryPlace then
        // checks each target cell against the plot bounds on its own.
        if (!City.inPlotFeet(p.getX(), p.getY(), p.getZ()) || !Protection.ownsPlot(p)) {
            Fx.bar(p, "Stand inside your plot to place modules.", Fx.AMBER);
            return;
        }
        // Ray from the eye up to 6 blocks, ignoring fluids; only the top face of a block is
        // accepted as a base.
        HitResult hit = p.pick(6, 1f, false);
        if (!(hit instanceof BlockHitResult bh) || hit.getType() != HitResult.Type.BLOCK
            || bh.getDirection() != Direction.UP) {
            Fx.bar(p, "Look at the ground (top of a block) where the module should go, within 6 blocks.", Fx.AMBER);
            return;
        }
        // Example: a player looking north gets facing SOUTH, the identity rotation, so a part with
        // dz 1, such as the auto_door plate, lands on the player's side.
        Direction facing = p.getDirection().getOpposite(); // the module reads toward the player
        // The base cell is the one above the clicked block, so dy 0 parts stand on that block.
        BlockPos spot = bh.getBlockPos().above();
        // Either every part is placed or none: tryPlace returns null before writing any block.
        List<long[]> placed = tryPlace(p.level(), m, spot, facing);
        if (placed == null) { Fx.bar(p, "Not enough free space there, or part of it is outside your plot.", Fx.WARN); return; }
        // all remembered: kind + spot + facing, for rotate / remove / undo
        JsonObject act = new JsonObject();
        // The record holds only what is needed to recompute every cell later (module id, base cell
        // and facing); no block states are stored.
        act.addProperty("op", "place"); act.addProperty("module", m.id());
        act.addProperty("x", spot.getX()); act.addProperty("y", spot.getY()); act.addProperty("z", spot.getZ());
        act.addProperty("facing", facing.getSerializedName());
        // Appends the record, trims the history to HISTORY entries and marks progress dirty.
        push(s, act);
        Fx.good(p, spot);
        Fx.bar(p, m.name() + " placed. ROTATE, REMOVE LAST or UNDO from the BUILD tab.", Fx.MAGENTA);
    }

    /** The hint telling how a locked module is unlocked. */
    public static String unlockHint(String id) {
        return switch (id) {
            case "lamp_post" -> "Finish C01 Boot the Street.";
            case "sensor_pad", "lever_post", "key_gate" -> "Finish C02 Two Keys.";
            case "door_frame" -> "Finish C03 Choose a Route.";
            case "lantern_row" -> "Finish C04 Lantern Loop.";
            case "charge_gauge" -> "Finish C05 Charge Counter.";
            case "crossing_button" -> "Finish C06 Quiet Crossing.";
            case "shard_pedestal" -> "Collect 10 data shards.";
            case "auto_door" -> "Finish C07 Signal Relay.";
            case "traffic_light" -> "Finish C08 Find the Fault.";
            case "lift_call" -> "Finish C09 Lift Controller.";
            case "festival_lights" -> "Finish C10 Garden Budget.";
            case "info_kiosk" -> "Find 8 discoveries.";
            case "neon_tree" -> "Collect 20 data shards.";
            case "lamp_chain" -> "Finish C11 Package a Function.";
            case "district_flag" -> "Finish C12 Build Your District.";
            default -> "";
        };
    }

    /** Places every part of the module if all cells are inside the plot, replaceable, and the ground
     *  parts stand on sturdy blocks. Returns each part's packed position, or null if it does not fit. */
    public static List<long[]> tryPlace(ServerLevel level, Module m, BlockPos origin, Direction facing) {
        // First pass: every cell must lie in the plot and hold a replaceable block, all checked
        // before anything is written.
        List<BlockPos> cells = new ArrayList<>();
        for (Part pt : m.parts()) {
            // cells.get(i) is the world cell of part i; the later passes rely on that pairing.
            BlockPos bp = rotate(pt.dx(), pt.dz(), facing, origin, pt.dy());
            if (!City.inPlot(bp) || !level.getBlockState(bp).canBeReplaced()) return null;
            cells.add(bp);
        }
        // Every part on the module's base layer needs a sturdy top face beneath it.
        for (int i = 0; i < m.parts().size(); i++) {
            // Example: for lamp_post only the lamp at dy 0 is tested, while the backing at dy 1
            // rests on the lamp.
            if (m.parts().get(i).dy() != 0) continue; // only ground-anchored parts
            BlockPos below = cells.get(i).below();
            // A single ground part without a sturdy top face beneath it cancels the whole module,
            // still before any write.
            if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return null;
        }
        // One single-element array per part, holding the cell's BlockPos.asLong(); the callers
        // here only test the result against null.
        List<long[]> ids = new ArrayList<>();
        for (int i = 0; i < m.parts().size(); i++) {
            // Parts are written in list order, so for door_frame the lower door half (index 9)
            // goes in before the upper half (index 10).
            BlockState placed = orient(m.parts().get(i), facing);
            level.setBlock(cells.get(i), placed, Block.UPDATE_ALL);
            ids.add(new long[]{cells.get(i).asLong()});
        }
        // Redstone dust takes its connection shape from its neighbours once all parts are in place.
        for (BlockPos bp : cells) {
            BlockState st = level.getBlockState(bp);
            if (st.getBlock() instanceof RedstoneWireBlock) {
                // Dust written in its default state is recomputed from the blocks now around it,
                // and written back only if the shape changed.
                BlockState fixed = Block.updateFromNeighbourShapes(st, level, bp);
                if (fixed != st) level.setBlock(bp, fixed, Block.UPDATE_ALL);
            }
        }
        // A second sweep runs after every part exists, so neighbours react to the finished module
        // rather than a half-built one.
        for (BlockPos bp : cells)
            level.updateNeighborsAt(bp, level.getBlockState(bp).getBlock());
        // Notifies MissionC12 that plot blocks changed; clear does the same after removal.
        MissionC12.plotChanged();
        // Schedule a tick for placed redstone torches so they settle to their actual input.
        for (BlockPos bp : cells) {
            BlockState st = level.getBlockState(bp);
            // The 2-tick scheduled update lets each torch, written in its listed state, recompute
            // whether it should be lit.
            if (st.getBlock() instanceof RedstoneTorchBlock)
                level.scheduleTick(bp, st.getBlock(), 2);
        }
        return ids;
    }

    /** True for the lower half of a door part. */
    static boolean isLowerDoor(Part p) {
        // Used only to order removal in clear; the instanceof test runs first, so getValue(HALF)
        // is reached only for door blocks.
        return p.state().getBlock() instanceof DoorBlock
            && p.state().getValue(DoorBlock.HALF)
                == DoubleBlockHalf.LOWER;
    }

    /** True if every part's cell still holds the block that was placed there. */
    public static boolean intact(ServerLevel level, Module m, BlockPos origin, Direction facing) {
        // Recomputes each cell from the same offsets and facing used when placing.
        for (int i = 0; i < m.parts().size(); i++) {
            Part pt = m.parts().get(i);
            BlockPos bp = rotate(pt.dx(), pt.dz(), facing, origin, pt.dy());
            BlockState placed = orient(pt, facing);
            // Compares blocks, not full states, so a lit lamp, an opened door or a flipped lever
            // still counts as intact; only a swapped or missing block fails.
            if (level.getBlockState(bp).getBlock() != placed.getBlock()) return false;
        }
        return true;
    }

    /** Removes the module's parts inside the plot: lower door halves first, then from the top down. */
    public static void clear(ServerLevel level, Module m, BlockPos origin, Direction facing) {
        // Works on a copy so the catalogue's own list is never reordered.
        List<Part> order = new ArrayList<>(m.parts());
        // List.sort is stable, so the three steps combine. The reverse puts later parts first
        // among equals, the first sort puts higher dy first, and the second sort pulls lower door
        // halves to the front while keeping that order. For door_frame the order is: the lower
        // door half, then the dy 3 row, the dy 2 sides, the dy 1 sides with the upper half, and
        // last the dy 0 sides.
        Collections.reverse(order);
        order.sort((a, b) -> Integer.compare(b.dy(), a.dy()));
        order.sort((a, b) -> Boolean.compare(!isLowerDoor(a), !isLowerDoor(b)));
        for (Part pt : order) {
            BlockPos bp = rotate(pt.dx(), pt.dz(), facing, origin, pt.dy());
            // Cells outside the plot are skipped, so removal never writes beyond the plot bounds.
            if (City.inPlot(bp)) level.setBlock(bp, Blocks.AIR.defaultBlockState(), 35);
        }
        MissionC12.plotChanged();
    }

    /** Undo log: a JSON array kept in the plot's `history` key. */
    private static JsonArray history(PlayerProgress s) {
        JsonObject p = s.plot();
        // A missing key or a non-array value is replaced by an empty array, so callers always get
        // an array back.
        if (!p.has("history") || !p.get("history").isJsonArray()) p.add("history", new JsonArray());
        return p.getAsJsonArray("history");
    }

    /**
     * Newest entries go at the end and trimming drops from the front, so with HISTORY 10 an
     * eleventh action discards the oldest.
     */
    private static void push(PlayerProgress s, JsonObject act) {
        JsonArray a = history(s);
        a.add(act);
        while (a.size() > HISTORY) a.remove(0);
        ProgressStore.markDirty();
    }

    /** How many recorded module actions are on the stack. */
    public static int historySize(PlayerProgress s) {
        return history(s).size();
    }

    /** The most recent place record in the history, or null. */
    private static JsonObject lastPlace(PlayerProgress s) {
        // Walks from the newest entry backwards, skipping remove records, so REMOVE and ROTATE act
        // on the latest placement even after later removals.
        JsonArray a = history(s);
        for (int i = a.size() - 1; i >= 0; i--) {
            JsonObject act = a.get(i).getAsJsonObject();
            if ("place".equals(PlayerProgress.str(act, "op", ""))) return act;
        }
        return null;
    }

    private static BlockPos basePos(JsonObject act) {
        // Rebuilds the base cell that place stored, so every later rotate() call reproduces the
        // same cells.
        return new BlockPos(PlayerProgress.num(act, "x", 0), PlayerProgress.num(act, "y", -1000),
                PlayerProgress.num(act, "z", 0));
    }

    private static Direction facingOf(JsonObject act) {
        // An unknown or missing name becomes SOUTH, the unrotated frame.
        Direction d = Direction.byName(PlayerProgress.str(act, "facing", "south"));
        return d == null ? Direction.SOUTH : d;
    }

    /** REMOVE the most recently placed module. Its history entry turns into a removal record, so
     *  UNDO puts it back. A module changed by hand is left as it is and dropped from the history. */
    public static void removeLast(ServerPlayer p) {
        PlayerProgress s = ProgressStore.player(p.getUUID());
        JsonObject act = lastPlace(s);
        if (act == null) { Fx.bar(p, "Nothing placed yet.", Fx.PALE); return; }
        Module m = MODULES.get(PlayerProgress.str(act, "module", ""));
        if (m == null) return;
        ServerLevel level = p.level();
        // A module edited by hand is not cleared; its entry is dropped instead, so the next REMOVE
        // moves on to the placement before it.
        if (!intact(level, m, basePos(act), facingOf(act))) {
            Fx.bar(p, "That module was changed by hand, so it was left as it is.", Fx.AMBER);
            history(s).remove(act); ProgressStore.markDirty(); return;
        }
        clear(level, m, basePos(act), facingOf(act));
        // a removal record at the same base so UNDO can restore this piece
        JsonObject rm = act.deepCopy();
        rm.addProperty("op", "remove");
        // Removing the old entry and pushing the copy moves this action to the top of the stack,
        // where UNDO looks first.
        history(s).remove(act);
        push(s, rm);
        Fx.bar(p, m.name() + " removed. UNDO puts it back.", Fx.PALE);
    }

    /** ROTATE the last placed module a quarter turn clockwise in place; its history record
     *  tracks the new facing. */
    public static void rotateLast(ServerPlayer p) {
        // Acts on the latest place record in the history, not on whatever the player is looking
        // at.
        JsonObject act = lastPlace(ProgressStore.player(p.getUUID()));
        if (act == null) { Fx.bar(p, "Place a module first.", Fx.PALE); return; }
        Module m = MODULES.get(PlayerProgress.str(act, "module", ""));
        ServerLevel level = p.level();
        // Clockwise quarter turn: south becomes west, west becomes north, and so on.
        Direction cur = facingOf(act), next = cur.getClockWise();
        if (m == null || !intact(level, m, basePos(act), cur)) {
            Fx.bar(p, "That module was changed by hand; it cannot rotate.", Fx.AMBER); return;
        }
        // Clearing first frees the module's own cells, so they count as free when tryPlace tests
        // the turned layout.
        clear(level, m, basePos(act), cur);
        if (tryPlace(level, m, basePos(act), next) == null) {
            // Re-placing at the old facing reuses the cells that were just cleared.
            tryPlace(level, m, basePos(act), cur); // restore when there is no room to turn
            Fx.bar(p, "No room to rotate it here.", Fx.WARN); return;
        }
        // The record is edited in place and keeps its position in the stack, so it stays the
        // latest placement for the next ROTATE or REMOVE.
        act.addProperty("facing", next.getSerializedName());
        ProgressStore.markDirty();
        Fx.bar(p, m.name() + " now faces " + next.getSerializedName() + ".", Fx.MAGENTA);
    }

    /**
     * UNDO the last entry on the stack: a recent place is removed, a recent removal is restored
     * (only while its space is free). A module changed by hand is left as it is.
     * Chainable: repeat it to walk back step by step.
     */
    public static void undo(ServerPlayer p) {
        PlayerProgress s = ProgressStore.player(p.getUUID());
        JsonArray a = history(s);
        if (a.isEmpty()) { Fx.bar(p, "Nothing to undo (the last " + HISTORY + " module actions are kept).", Fx.PALE); return; }
        // UNDO takes the newest entry whatever its op, unlike REMOVE and ROTATE, which look for
        // the newest place record.
        JsonObject act = a.get(a.size() - 1).getAsJsonObject();   // the latest
        Module m = MODULES.get(PlayerProgress.str(act, "module", ""));
        ServerLevel level = p.level();
        // An entry naming no known module is dropped without a message so it cannot block the
        // stack.
        if (m == null) { a.remove(a.size() - 1); ProgressStore.markDirty(); return; } // unknown module: drop
        // A place entry is popped whether or not its blocks were still intact; an edited module
        // stays in the world.
        if ("place".equals(PlayerProgress.str(act, "op", ""))) {                       // take it back out
            if (!intact(level, m, basePos(act), facingOf(act))) {
                Fx.bar(p, "That module was changed by hand; undo left it as it is.", Fx.AMBER);
            } else {
                clear(level, m, basePos(act), facingOf(act));
                Fx.bar(p, "Undo: " + m.name() + " removed.", Fx.PALE);
            }
            a.remove(a.size() - 1);
        } else {                                                                       // restore a removal
            // A removal is restored with the same checks as a fresh placement. If the space is
            // taken the entry stays on top, and every further UNDO stops here until the space is
            // free.
            if (tryPlace(level, m, basePos(act), facingOf(act)) == null) {
                Fx.bar(p, "Undo blocked: something now occupies that space.", Fx.WARN);
                return;                                                                // keep it for later
            }
            // The entry turns back into a place record at the same position, so REMOVE and ROTATE
            // can find it, and the next UNDO would take it out again.
            act.addProperty("op", "place");                                            // it is back
            Fx.bar(p, "Undo: " + m.name() + " restored.", Fx.PALE);
        }
        ProgressStore.markDirty();
    }

    /**
     * Circuit check from live blocks in the plot, in two steps: first a switched-on trigger with a
     * lit lamp, then, on the next CHECK, the trigger off with the lamp dark grants plot_circuit.
     * A lamp that stays lit with the trigger off resets the check.
     */
    public static void check(ServerPlayer p) {
        PlayerProgress s = ProgressStore.player(p.getUUID());
        if (!City.inPlotFeet(p.getX(), p.getY(), p.getZ()) || !Protection.ownsPlot(p)) {
            Fx.bar(p, "Stand inside your own plot to check your circuit.", Fx.AMBER);
            return;
        }
        ServerLevel level = p.level();
        // Set when a matching block is found anywhere in the scanned part of the plot.
        boolean lampLit = false, triggerOn = false;
        // The plot box bounds are used inclusively on both ends, as the <= tests show.
        City.Box b = City.PLOT;
        search:
        for (int x = b.x0(); x <= b.x1(); x++)
            for (int z = b.z0(); z <= b.z1(); z++)
                // only the lowest 21 layers of the plot are scanned
                for (int y = b.y0(); y <= Math.min(b.y1(), b.y0() + 20); y++) {
                    // Any lamp and any trigger count, wired together or not; the two stages below
                    // are what tie the lamp to the trigger.
                    BlockState st = level.getBlockState(new BlockPos(x, y, z));
                    if (st.isAir()) continue;
                    if (st.is(Blocks.REDSTONE_LAMP) && Boolean.TRUE.equals(st.getValue(BlockStateProperties.LIT)))
                        lampLit = true;
                    // hasProperty guards the getValue call for any block of these kinds that lacks
                    // POWERED.
                    if ((st.is(Blocks.LEVER) || st.getBlock() instanceof ButtonBlock
                        || st.getBlock() instanceof PressurePlateBlock)
                        && st.hasProperty(BlockStateProperties.POWERED) && st.getValue(BlockStateProperties.POWERED))
                        triggerOn = true;
                    // early exit: both found
                    if (lampLit && triggerOn) break search;
                }
        // Once plot_circuit is held, the scan only reports what it found and CHECK_STAGE is left
        // untouched.
        if (s.has("plot_circuit")) {
            Fx.bar(p, "Your circuit is already verified. Trigger on: " + (triggerOn ? "yes" : "no")
                + ", lamp lit: " + (lampLit ? "yes" : "no") + ".", Fx.OK);
            return;
        }
        // stage 0: waiting for trigger ON + lamp lit; stage 1: waiting for trigger OFF + lamp dark
        int stage = CHECK_STAGE.getOrDefault(p.getUUID(), 0);
        // At stage 1, a lamp still lit after the trigger went off is powered from elsewhere, so
        // the check starts over at stage 0.
        if (stage == 1 && !triggerOn && lampLit) {
            CHECK_STAGE.put(p.getUUID(), 0);
            Fx.tag(p, "CIRCUIT CHECK", "The lamp stayed lit with the trigger off, so something else is powering it. The lamp must follow your trigger.", Fx.WARN);
            return;
        }
        // At stage 1 with a trigger still on, the stage is kept and the player is told to switch
        // it off.
        if (stage == 1 && triggerOn) {
            Fx.tag(p, "CIRCUIT CHECK", "Check 2 of 2: switch the trigger OFF (or step off the pad), then press CHECK again.", Fx.AMBER); return;
        }
        // Stage 0 advances only when both are seen in the same scan.
        if (stage == 0 && lampLit && triggerOn) {
            CHECK_STAGE.put(p.getUUID(), 1);
            Fx.good(p, p.blockPosition());
            Fx.tag(p, "CIRCUIT CHECK", "Check 1 of 2: trigger ON, lamp lit. Now switch the trigger OFF and press CHECK again.", Fx.CYAN);
            return;
        }
        // Example: CHECK with a lever on and a lamp lit sets stage 1. Flipping the lever off and
        // pressing CHECK again with the lamp dark reaches this branch, which clears the stage and
        // grants plot_circuit. If grant returns false, no message is shown.
        if (stage == 1 && !triggerOn && !lampLit) {
            CHECK_STAGE.remove(p.getUUID());
            if (s.grant("plot_circuit")) {
                Fx.done(p, p.blockPosition());
                Fx.tag(p, "CIRCUIT WORKS", "Trigger -> signal -> light. You built an input and an output and connected them: the same idea as every machine in the city.", Fx.OK);
                Fx.tag(p, "NEXT", "Upstairs in The Lab, the Branching Lab is waiting: C03 Choose a Route.", Fx.CYAN);
            }
        } else {
            Fx.tag(p, "CIRCUIT CHECK", (lampLit ? "Lamp lit: yes. " : "No lit Signal Lamp yet. ")
                + (triggerOn ? "Trigger on: yes." : "No switched-on trigger yet (flip a lever or stand on a pad).")
                + " Connect them with redstone dust from your supplies.", Fx.AMBER);
        }
    }

    /** Ticks until supplies are ready again. */
    public static long supplyWait(UUID u, long nowTick) {
        // Same arithmetic as giveSupplies, but in ticks and clamped at 0: at tick 5000 after a
        // hand-out at 4400 it returns 600, and a player never supplied gets 0.
        long last = LAST_SUPPLY.getOrDefault(u, -10000L);
        return Math.max(0, 1200 - (nowTick - last));
    }
}
