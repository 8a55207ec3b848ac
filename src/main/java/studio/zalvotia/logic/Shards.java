/*
 * Tracks data-shard collection. Each shard in City.SHARDS is a block cell; ids collected by anyone
 * go in a "shards" array in the world progress object, while each player's own collection lives in
 * PlayerProgress. Each tick the handler looks for a player close to a shard and calls collect,
 * which records the shard for that player and the world, marks progress dirty, swaps the cell to
 * the taken block and shows rewards. Every 40 ticks apply brings the cells in line with the world
 * list, until one full pass has reached every shard. applied and warned are reset on every server
 * start.
 */
package studio.zalvotia.logic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.BlockSpec;
import studio.zalvotia.content.CyberBlocks;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * Data-shard pickups. Shards are DATA_SHARD block cells; a collected shard
 * swaps its cell to DATA_SHARD_TAKEN, and a periodic scan keeps the cells in
 * line with the world's taken list. Nothing is changed while progress is
 * read-only.
 */
public final class Shards {
    private Shards() {
    }

    /** Pickup radius around the shard centre on foot and while riding. */
    public static final double WALK_RADIUS = 1.1;
    public static final double RIDE_RADIUS = 2.5;

    /**
     * Set once a pass of apply has reached every shard with its chunk loaded; while it is true,
     * apply does nothing until reset or the next server start.
     */
    private static boolean applied;
    /**
     * Limits the error log to the first failing tick of each server run; later failures are caught
     * without logging.
     */
    private static boolean warned;

    public static void register() {
        // Every 40 ticks sync the shard cells with the taken list; every tick
        // check the online players for pickups.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            applied = false;
            warned = false;
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
                // apply is called even before progress loads, because it checks that itself and
                // returns.
                if (server.getTickCount() % 40 == 0) {
                    apply(server);
                }
                // Pickups are skipped until progress is loaded and while it is read-only, so
                // nothing is granted that cannot be saved.
                if (!ProgressStore.loaded() || ProgressStore.readOnly()) {
                    return;
                }
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    tryPickup(player);
                }
            } catch (RuntimeException e) {
                if (!warned) {
                    warned = true;
                    ZalvoTia.LOG.error("AMPERE CITY data shard tick failed", e);
                }
            }
        });
    }

    /** Uses the riding radius while the player is a passenger. */
    public static boolean tryPickup(ServerPlayer player) {
        // Riding any entity, not only the bike, widens the radius.
        return tryPickup(player, player.isPassenger());
    }

    public static boolean tryPickup(ServerPlayer player, boolean riding) {
        ServerLevel level = player.level();
        // Only living, non-spectator players in the overworld pick up shards.
        if (level != level.getServer().overworld()
            || player.isSpectator() || !player.isAlive()) {
            return false;
        }
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        double reach = riding ? RIDE_RADIUS : WALK_RADIUS;
        for (City.Shard shard : City.SHARDS) {
            double dx = player.getX() - (shard.pos().getX() + 0.5);
            double dz = player.getZ() - (shard.pos().getZ() + 0.5);
            double dy = player.getY() - (shard.pos().getY());
            // Distance is measured horizontally from the cell centre, with a separate vertical
            // window measured from the bottom of the cell. Walking, dx 0.8 and dz 0.7 give 1.13,
            // under 1.21, so the shard counts if dy is between -1.5 and 2.5. A taken cell can
            // still be collected by a player who lacks that shard, since collection is per player.
            // At most one shard is taken per call, the first match in list order.
            if (dx * dx + dz * dz < reach * reach && dy > -1.5 && dy < 2.5
                    && !progress.hasShard(shard.id())
                    && level.isLoaded(shard.pos())
                    && shardCell(level, shard.pos())) {
                collect(player, shard);
                return true;
            }
        }
        return false;
    }

    /** True while the cell holds a live or a taken shard block. */
    private static boolean shardCell(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(CyberBlocks.get(BlockSpec.DATA_SHARD))
            || state.is(CyberBlocks.get(BlockSpec.DATA_SHARD_TAKEN));
    }

    private static JsonArray worldList() {
        JsonObject world = ProgressStore.world();
        // A missing or non-array entry is replaced by an empty array on the world object itself,
        // without marking progress dirty.
        if (!world.has("shards") || !world.get("shards").isJsonArray()) {
            world.add("shards", new JsonArray());
        }
        return world.getAsJsonArray("shards");
    }

    static boolean takenInWorld(String id) {
        // A linear scan that ignores non-primitive entries.
        for (JsonElement e : worldList()) {
            if (e.isJsonPrimitive() && e.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** Marks listed shards as taken and brings taken cells without a list
        entry back as live shards. Unloaded chunks are retried. */
    public static void apply(MinecraftServer server) {
        // After one full pass succeeds, nothing more is done, so later changes to the cells are
        // not corrected unless reset is called.
        if (applied || !ProgressStore.loaded() || ProgressStore.readOnly()) {
            return;
        }
        ServerLevel level = server.overworld();
        boolean all = true;
        for (City.Shard shard : City.SHARDS) {
            // One unloaded shard keeps applied false, so the whole list is scanned again 40 ticks
            // later.
            if (!level.isLoaded(shard.pos())) {
                all = false;
                continue;
            }
            if (!shardCell(level, shard.pos())) {
                // anything else in the cell is left alone
                continue;
            }
            // Flag 2 in setBlock sends the change to clients without notifying neighbouring
            // blocks.
            if (takenInWorld(shard.id())) {
                setTaken(level, shard.pos());
            } else if (level.getBlockState(shard.pos())
                    .is(CyberBlocks.get(BlockSpec.DATA_SHARD_TAKEN))) {
                // not in the taken list: restore the live shard
                level.setBlock(shard.pos(), CyberBlocks.state(BlockSpec.DATA_SHARD), Block.UPDATE_CLIENTS);
            }
        }
        applied = all;
    }

    private static void setTaken(ServerLevel level, BlockPos pos) {
        BlockState taken = CyberBlocks.state(BlockSpec.DATA_SHARD_TAKEN);
        // Comparing full states skips the update when the cell already holds the default taken
        // state.
        if (!level.getBlockState(pos).equals(taken)) {
            level.setBlock(pos, taken, Block.UPDATE_CLIENTS);
        }
    }

    /** Collects a shard for a player standing at a shard cell. */
    public static void collect(ServerPlayer player, City.Shard shard) {
        ServerLevel level = player.level();
        // The distance and cell checks are repeated because collect is public; the interaction
        // range check allows 1.0 block of slack.
        if (!player.isAlive() || player.isSpectator() || !player.isWithinBlockInteractionRange(shard.pos(), 1.0)
            || !shardCell(level, shard.pos())) {
            return;
        }
        if (ProgressStore.readOnly()) {
            // never grant what the server cannot remember; leave the shard up
            Fx.bar(player, "Progress cannot be saved right now, so data shards stay where they are.", Fx.WARN);
            return;
        }
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        int total = City.SHARDS.size();
        // A repeat on an owned shard only reports the count and changes nothing.
        if (progress.hasShard(shard.id())) {
            Fx.bar(player, "You already collected this data shard (" + progress.shardCount() + " / " + total + ").", Fx.PALE);
            return;
        }
        // Records the shard in the player's progress first, then in the world list without
        // duplicates, then marks progress dirty before swapping the block.
        progress.collectShard(shard.id());
        if (!takenInWorld(shard.id())) {
            worldList().add(shard.id());
        }
        ProgressStore.markDirty();
        setTaken(level, shard.pos());
        int count = progress.shardCount();
        // The chime after this rises 0.04 in pitch per shard from 0.8, capped at 30 shards: the
        // fifth shard gives 1.0, and the thirtieth and later give 2.0.
        Fx.sound(player, shard.pos(), SoundEvents.AMETHYST_CLUSTER_BREAK, 1.0f, 1.4f);
        // rising pitch as the count grows
        Fx.sound(player, shard.pos(), SoundEvents.NOTE_BLOCK_CHIME.value(), 0.8f, 0.8f + 0.04f * Math.min(count, 30));

        // The all-shards title shows only when grant reports true for "shards_all". Otherwise a
        // count of 10 or 20 gets a milestone title, and any other count gets the running total.
        if (count >= total && progress.grant("shards_all")) {
            Fx.title(player, "ALL " + total + " DATA SHARDS!", "Reward: the GOLD bike colour.", Fx.AMBER);
            Fx.tag(player, "REWARD", progress.bikeColour().isEmpty()
                ? "Your bike has gold lights from its next call (M > BIKES, or the Bike Terminal). The BIKES tab can change the colour."
                : "GOLD is now unlocked in M > BIKES. Choose it, then call your bike.", Fx.AMBER);
        } else if (count == 10 || count == 20) {
            Fx.title(player, count + " DATA SHARDS!",
                count == 10 ? "Reward: the Shard Pedestal plot module."
                    : "Two thirds done. The last ones hide high up.", Fx.MAGENTA);
        } else {
            Fx.title(player, "DATA SHARD " + count + " / " + total, "Found in: " + shard.area(), Fx.CYAN);
        }
        // Module unlocks are checked on every pickup, separately from the title branch, and each
        // tag shows only when unlockModule returns true.
        if (count >= 10 && progress.unlockModule("shard_pedestal")) {
            Fx.tag(player, "REWARD", "10 data shards: the Shard Pedestal plot module is unlocked (BUILD tab).", Fx.MAGENTA);
        }
        if (count >= 20 && progress.unlockModule("neon_tree")) {
            Fx.tag(player, "REWARD", "20 data shards: the Neon Tree plot module is unlocked (BUILD tab).", Fx.MAGENTA);
        }
        // Called last, after every progress and block change.
        CyberNetwork.push(player);
    }

    /** Makes the next scan re-apply the shard cells. */
    public static void reset() {
        // The next 40-tick scan does a full pass again.
        applied = false;
    }

}
