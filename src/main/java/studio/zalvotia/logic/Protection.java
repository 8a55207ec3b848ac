/*
 * Decides whether the server lets a player who is not in creative or spectator break, place or
 * click blocks, hit or use entities, or use certain items, and allows building only inside the
 * plot and only for its owner. register wires the break, attack, entity-use and item-use callbacks
 * to these checks, plus a tick task that switches players between survival and adventure; useBlock
 * holds the block-use check. Refusals that carry a message go through deny, which shares a
 * per-player tick map so messages are throttled. The plot owner is a "plotOwner" string in the
 * world progress object, written by the first player to stand in the plot and read by ownsPlot.
 */
package studio.zalvotia.logic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import studio.zalvotia.content.HoverBike;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * The protected city. Breaking, placing, attacking entities, using entities
 * other than the bike and using banned items are denied across the city -
 * your 48x48 plot is the only place you can build or break. Adventure mode
 * backstops by vanilla rules.
 */
public final class Protection {
    private Protection() {
    }

    /** Creative and spectator are opt-outs: operators switching gamemode build freely. */
    public static boolean privileged(Player player) {
        // Every check below starts with this test, so a player in either mode bypasses all
        // protection, including the banned-item list.
        return player.isCreative() || player.isSpectator();
    }

    /** Items that are blocked for non-privileged players everywhere. */
    public static boolean banned(ItemStack stack) {
        // Matches by item class, so every bucket variant and every spawn egg counts, while TNT and
        // end crystals are matched as exact items.
        Item item = stack.getItem();
        return item instanceof BucketItem || item instanceof FlintAndSteelItem
            || item instanceof FireChargeItem || item instanceof EnderpearlItem
            || item instanceof SpawnEggItem
            || stack.is(Items.TNT) || stack.is(Items.END_CRYSTAL);
    }

    /** Per-player feedback throttle so held interactions do not spam messages. */
    private static final Map<UUID, Long> NOTICE = new HashMap<>();

    /**
     * Block interaction: placing build supplies and using blocks is allowed in
     * your own plot; outside it, only non-iron doors, trapdoors and fence gates
     * can be used and everything else is denied.
     */
    public static InteractionResult useBlock(Player player, Level level, InteractionHand hand, BlockHitResult result) {
        // The checks run in order: privilege, banned item, placement, plain use, then the door
        // exception; the first match decides the result.
        if (privileged(player)) {
            return InteractionResult.PASS;
        }
        BlockPos pos = result.getBlockPos();
        BlockState state = level.getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        // A banned held item is refused here, even inside the owner's plot, before placement is
        // considered.
        if (banned(stack)) {
            return deny(player, "That item is switched off in AMPERE CITY.");
        }
        boolean placingBlock = stack.getItem() instanceof BlockItem;
        // The placed block lands in the clicked cell if it is replaceable,
        // otherwise next to the clicked face.
        BlockPos cell = state.canBeReplaced() ? pos
            : pos.relative(result.getDirection());
        // Placement is judged by the cell the block would occupy: clicking the top face of solid
        // stone at y 64 targets y 65, while clicking a replaceable block targets that block's own
        // cell.
        if (placingBlock) {
            if (City.inPlot(cell) && ownsPlot(player)) {
                // Only stacks that PlotService.allowedPlacement accepts may be placed, even by the
                // owner.
                if (!PlotService.allowedPlacement(stack)) {
                    return deny(player, "Only build supplies can be placed in your plot.");
                }
                // Let the plot mission notice the change.
                if (!level.isClientSide()) {
                    MissionC12.plotMaybeChanged(cell, level.getBlockState(cell));
                }
                // PASS hands the click on to normal handling rather than forcing success.
                return InteractionResult.PASS;
            }
            // Reached when the target cell is not in an owned plot; if the clicked block is itself
            // in the plot, the refusal names the plot edge. This also covers a non-owner clicking
            // inside the plot.
            if (City.inPlot(pos)) {
                return deny(player, "That would land outside your plot.");
            }
        } else if (City.inPlot(pos) && ownsPlot(player)) {
            // A non-placing click inside the owner's plot is passed on for any block.
            return InteractionResult.PASS;
        }
        // Non-iron doors, trapdoors and fence gates may be opened by anyone.
        Block block = state.getBlock();
        // Iron doors and iron trapdoors are left out, so they stay shut to non-privileged players
        // outside the plot.
        boolean mechanism = (block instanceof DoorBlock && block != Blocks.IRON_DOOR)
            || (block instanceof TrapDoorBlock && block != Blocks.IRON_TRAPDOOR)
            || block instanceof FenceGateBlock;
        // Placing a block against a door is still refused.
        if (mechanism && !placingBlock) {
            return InteractionResult.PASS;
        }
        // A refused placement shows a message; refusing any other block use returns FAIL with no
        // notice at all.
        return placingBlock
            ? deny(player, "This belongs to the city. Build in your plot behind the Maker Hall.")
            : InteractionResult.FAIL;
    }

    private static InteractionResult deny(Player player, String message) {
        if (player instanceof ServerPlayer sp) {
            long tick = sp.level().getServer().getTickCount();
            // Shows at most one message per player in any gap of more than 60 ticks. With no
            // entry, the default of -200 lets the first one through: at tick 5 the gap is 205. A
            // second refusal at tick 50 (gap 45) stays silent, and one at tick 70 (gap 65) shows.
            // A player who is not a ServerPlayer still gets FAIL, but no message.
            if (tick - NOTICE.getOrDefault(sp.getUUID(), -200L) > 60) {
                NOTICE.put(sp.getUUID(), tick);
                Fx.bar(sp, message, Fx.AMBER);
            }
        }
        return InteractionResult.FAIL;
    }

    /** True while no plot owner is set, or when the player is the owner. */
    public static boolean ownsPlot(Player player) {
        String owner = PlayerProgress.str(ProgressStore.world(), "plotOwner", "");
        return owner.isEmpty() || owner.equals(player.getUUID().toString());
    }

    public static void register() {
        // Clearing on stop drops tick values from a finished server, whose tick count starts over.
        ServerLifecycleEvents.SERVER_STOPPED.register((MinecraftServer server) -> NOTICE.clear());

        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) -> {
            // The mission hook runs for every break attempt in the plot, before the permission
            // checks, with the block state as it was before the break.
            if (City.inPlot(pos)) {
                MissionC12.plotMaybeChanged(pos, state);
            }
            if (privileged(player)) {
                return true;
            }
            if (City.inPlot(pos) && ownsPlot(player)) {
                return true;
            }
            // Returning false cancels the break; deny is called only for its message, and its
            // result is ignored.
            deny(player, "This belongs to the city. Your plot is the cyan square behind the Maker Hall.");
            return false;
        });

        // Left-clicking blocks only works in your own plot.
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) ->
            privileged(player) || (City.inPlot(pos) && ownsPlot(player))
                ? InteractionResult.PASS : InteractionResult.FAIL);

        // Right-click entities: allow the bike, deny the rest.
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
            privileged(player) || entity instanceof HoverBike
                ? InteractionResult.PASS : InteractionResult.FAIL);

        // Non-privileged players can never attack an entity, including the hover bike.
        AttackEntityCallback.EVENT.register((player, level, hand, entity, hit) ->
            privileged(player) ? InteractionResult.PASS : InteractionResult.FAIL);

        // Buckets / flint&steel / spawn eggs / end crystals: deny on use, anywhere.
        UseItemCallback.EVENT.register((player, level, hand) ->
            !privileged(player) && banned(player.getItemInHand(hand))
                ? InteractionResult.FAIL : InteractionResult.PASS);

        // Adventure mode in the city, survival in your own plot; creative
        // and spectator players are left alone.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs every 10 ticks and waits until progress is loaded, because the claim step reads
            // and writes the world progress object.
            if (server.getTickCount() % 10 == 0 && ProgressStore.loaded()) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    modeFor(player);
                }
            }
        });
    }

    static void modeFor(ServerPlayer player) {
        GameType mode = player.gameMode();
        // Players in creative, spectator or any other mode are never switched.
        if (mode != GameType.SURVIVAL && mode != GameType.ADVENTURE) {
            return;
        }
        // Only the overworld counts, and the plot test uses the player's foot coordinates.
        boolean inside = player.level().dimension() == Level.OVERWORLD
            && City.inPlotFeet(player.getX(), player.getY(), player.getZ());
        // The first player to stand in the unclaimed plot claims it.
        if (inside && PlayerProgress.str(ProgressStore.world(), "plotOwner", "").isEmpty()
            && !ProgressStore.readOnly()) {
            // Claiming is skipped while progress is read-only, so the plot stays unclaimed and
            // every player keeps passing ownsPlot.
            var w = ProgressStore.world();
            w.addProperty("plotOwner", player.getUUID().toString());
            ProgressStore.markDirty();
            // The two tags show only when grant reports true for "plot_claimed".
            if (ProgressStore.player(player.getUUID()).grant("plot_claimed")) {
                Fx.tag(player, "YOUR PLOT", "This 48 x 48 square is yours. Build mode is ON here: place and break your own blocks.", Fx.MAGENTA);
                Fx.tag(player, "BUILD", "Press M > BUILD for modules and supplies. The city outside stays protected.", Fx.PALE);
            }
        }
        // Runs after the claim, so a player who has just claimed the plot is switched to survival
        // in the same pass.
        boolean buildHere = inside && ownsPlot(player);
        GameType target = buildHere ? GameType.SURVIVAL : GameType.ADVENTURE;
        // Only a change of mode is applied and announced, so players already in the right mode get
        // no repeat message every 10 ticks.
        if (mode != target) {
            player.setGameMode(target);
            Fx.bar(player, buildHere ? "BUILD MODE ON: this is your plot" : "Build mode off: you left your plot",
                 buildHere ? Fx.MAGENTA : Fx.PALE);
        }
    }
}
