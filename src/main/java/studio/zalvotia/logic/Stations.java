/*
 * Routes every right-click on a block: in the overworld, a position that City maps to a delivery
 * shard is collected through Shards, a position mapped to a station is handled here, and any other
 * click falls through to Protection.useBlock. handle checks the player, debounces presses per
 * player through the shared LAST map, presses or pulls the station's block, then dispatches on the
 * station's owner string to a mission, service or discovery, and finally pushes the player's state
 * through CyberNetwork. register must run once at startup so the callback and the map reset are in
 * place.
 */
package studio.zalvotia.logic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.world.City;

/**
 * The use-block dispatcher: right-clicks on city shards and stations are routed
 * to their handlers, everything else goes to the protection rules.
 */
public final class Stations {
    private Stations() {}

    /** Use-block debounce: last accepted press tick per player. */
    private static final Map<UUID, Long> LAST = new HashMap<>();

    public static void register() {
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            BlockPos pos = hit.getBlockPos();
            // the delivery shards: right-click to collect
            City.Shard shard = level.dimension() == Level.OVERWORLD ? City.shardAt(pos) : null;
            // A shard wins over a station at the same position, because this branch returns first.
            if (shard != null) {
                // Off-hand and spectator clicks end here with FAIL, so they neither collect nor
                // reach the station code or protection.
                if (hand != InteractionHand.MAIN_HAND || player.isSpectator()) return InteractionResult.FAIL;
                if (!level.isClientSide() && player instanceof ServerPlayer sp) Shards.collect(sp, shard);
                return InteractionResult.SUCCESS;
            }

            City.Station station = level.dimension() == Level.OVERWORLD
                    ? City.stationAt(pos) : null;
            if (station != null) {
                // Main hand only; spectators can look but not touch.
                if (hand != InteractionHand.MAIN_HAND || player.isSpectator()) return InteractionResult.FAIL;
                // client side: SUCCESS so the hand swings. The actual station logic is
                // server-side only.
                if (!level.isClientSide() && player instanceof ServerPlayer sp) {
                    handle(sp, station, (ServerLevel) level);
                }
                return InteractionResult.SUCCESS;
            }
            // everything else goes to the protection rules
            return Protection.useBlock(player, level, hand, hit);
        });
        // Tick counts restart with the next server in the same process, so a leftover entry such
        // as 5000 against a new tick 10 would give 10 - 5000 < 8 and block that player's presses
        // until the count caught up.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> LAST.clear());
    }

    public static void handle(ServerPlayer player, City.Station station, ServerLevel level) {
        if (!player.isAlive() || player.isSpectator()) return;
        // Allows one block beyond the player's normal block reach.
        if (!player.isWithinBlockInteractionRange(station.pos(), 1.0)) return;
        long now = level.getServer().getTickCount();
        // With no entry, the default -100 lets the first press through from tick 0 on; otherwise a
        // press at tick 105 after one at 100 gives 5 < 8 and is dropped, while tick 108 passes.
        if (now - LAST.getOrDefault(player.getUUID(), -100L) < 8) return; // ~0.4s debounce
        // The time is stored before the block is checked, so a click on a station whose block is
        // neither a button nor a lever still restarts the window.
        LAST.put(player.getUUID(), now);

        // press the button (unless it is still down) or pull the lever; other blocks do nothing
        BlockState state = level.getBlockState(station.pos());
        boolean lever = state.getBlock() instanceof LeverBlock;
        if (state.getBlock() instanceof ButtonBlock button) {
            // A button that is still powered is not pressed again, but the owner's handler below
            // still runs for this click.
            if (!state.getValue(ButtonBlock.POWERED)) {
                button.press(state, level, station.pos(), player);   // vanilla press + click
            }
        } else if (lever) {
            ((LeverBlock) state.getBlock()).pull(state, level, station.pos(), player);
        } else {
            // Stations on other blocks stop here, before both the dispatch and CyberNetwork.push.
            return;
        }
        try {
            switch (station.owner()) {
                case "C01" -> MissionC01.press(player, station);
                // For C02, C03 and C05 the lever, already pulled above, only reports its setting
                // while the button runs the mission; when the mission is not available, the return
                // skips CyberNetwork.push.
                case "C02" -> {
            if (lever) {
                if (!Missions.available(player, Missions.C02)) return;
                Fx.bar(player, station.label() + " is now "
                        + (CityState.leverOn(level, station.pos()) ? "ON" : "off")
                        + ". Press TEST to try this row.", Fx.CYAN);
            } else {
                MissionC02.press(player, station, level);
            }
        }
                case "C03" -> {
            if (lever) {
                if (!Missions.available(player, Missions.C03)) return;
                Fx.bar(player, "WEATHER TEST lever: pretend it is "
                        + (CityState.leverOn(level, station.pos()) ? "RAINING" : "CLEAR")
                        + " (the real sky does not count here).", Fx.CYAN);
            } else {
                MissionC03.press(player, station, level);
            }
        }
                case "C04" -> MissionC04.press(player, station);
                case "C05" -> {
            if (lever) {
                if (!Missions.available(player, Missions.C05)) return;
                Fx.bar(player, "FAST CHARGER lever: "
                        + (CityState.leverOn(level, station.pos())
                                ? "FAST (+2 units every second)" : "SLOW (+1 unit every second)")
                        + ". It counts from the next START.", Fx.CYAN);
            } else {
                MissionC05.press(player, station, level);
            }
        }
                case "C06" -> MissionC06.press(player, station, level);
                case "C07" -> MissionC07.press(player, station, level);
                case "C08" -> MissionC08.press(player, station, level);
                case "C09" -> MissionC09.press(player, station, level);
                case "C10" -> MissionC10.press(player, station, level);
                case "C11" -> MissionC11.press(player, station, level);
                case "C12" -> MissionC12.press(player, station, level);
                case "C12X" -> MissionC12.example(player, station, level);
                case "GUIDE" -> Guide.desk(player);
                case "BIKE" -> BikeService.terminal(player);
                case "BUILD" -> PlotService.terminal(player);
                case "LIFT" -> Tower.lift(player, station);
                // everything else may be a discovery
                default -> { if (Discoveries.byId(station.owner()) != null) Discoveries.find(player, station.owner()); }
            }
        } catch (RuntimeException e) {
            // log the failure and tell the player
            ZalvoTia.LOG.error("AMPERE CITY station " + station.id()
                    + " failed", e);
            // Only RuntimeException is caught; the press or pull above is not undone, and the push
            // below still runs.
            Fx.bar(player, "That did not work (error logged). Nothing else changed.", Fx.WARN);
        }
        CyberNetwork.push(player);
    }
}
