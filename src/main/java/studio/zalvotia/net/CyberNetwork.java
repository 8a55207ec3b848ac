/*
 * Bridges a client menu and server game state: small Action packets carry a click, and State
 * packets carry one JSON snapshot back. The network receiver only validates each Action. It
 * answers SYNC and CLOSE at once and parks every other action in PENDING. tick() drains PENDING
 * once per server tick and checks the shared revision before calling execute(). It then pushes a
 * fresh snapshot built by state(), and it also pushes on context changes and while a menu is being
 * watched. The static per-player maps are the only shared state; disconnect, death and server stop
 * prune them.
 */
package studio.zalvotia.net;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.FakePlayer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.CyberItems;
import studio.zalvotia.content.HoverBike;
import studio.zalvotia.logic.BikeService;
import studio.zalvotia.logic.CityState;
import studio.zalvotia.logic.Discoveries;
import studio.zalvotia.logic.Fx;
import studio.zalvotia.logic.Gear;
import studio.zalvotia.logic.Guide;
import studio.zalvotia.logic.MissionC12;
import studio.zalvotia.logic.Missions;
import studio.zalvotia.logic.PlotService;
import studio.zalvotia.logic.Protection;
import studio.zalvotia.logic.Reward;
import studio.zalvotia.logic.Story;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * The AMPERE PAD bridge. Client intent comes in as a tiny revision-stamped
 * {@link Action}; server state goes out as ONE compact bounded
 * JSON snapshot. The server queues at most one action per player and EXECUTES
 * IT ON THE SERVER THREAD at the next tick, so a rapid-click burst cannot race
 * a grant. Cooldowns live here, not in the client.
 */
public final class CyberNetwork {
    /**
     * All state is static, so no instance is ever needed.
     */
    private CyberNetwork() {
    }

    /**
     * These ids travel as the first varint of an Action. A new id must also be accepted by valid()
     * and handled in execute(), or it is dropped without any message.
     */
    public static final int SYNC = 0, CLOSE = 1, SAFE_RETURN = 10, JOURNAL = 11;
    public static final int BIKE_PRACTICE = 20, BIKE_CALL = 21, BIKE_PARK = 22, BIKE_COLOUR = 23,
            BIKE_VARIANT = 24;
    public static final int HINT = 30, GEAR_SELECT = 40, GEAR_WEAR = 41, GEAR_REMOVE = 42;
    public static final int BUILD_PLACE = 50, BUILD_ROTATE = 51, BUILD_REMOVE = 52,
            BUILD_UNDO = 53, BUILD_SUPPLIES = 54, BUILD_CHECK = 55, BUILD_PROVE = 56;
    public static final int PREF_RAIN = 60, PREF_MOTION = 61, PREF_HUD = 62;

    /**
     * Cheap, read-only actions that must always work. MENU-REVISION GUARD:
     * a state-CHANGING click from a stale screen is refused with a visible
     * refresh so a stale touch can never do something the player didn't see.
     * Reads never get refused.
     */
    private static final Set<Integer> READ_ONLY_IDS =
            Set.of(SYNC, CLOSE, JOURNAL);

    /** One client action: its id, argument and the menu revision it was built from. */
    public record Action(int id, int arg, int rev) implements CustomPacketPayload {
        /**
         * register() binds this type to CODEC for the serverbound direction only.
         */
        public static final CustomPacketPayload.Type<Action> TYPE = new CustomPacketPayload.Type<>(ZalvoTia.id("action"));
        /**
         * The encoder and decoder must keep the same field order (id, arg, rev), or every click
         * decodes into the wrong fields.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
                (b, a) -> {
                    b.writeVarInt(a.id());
                    b.writeVarInt(a.arg());
                    b.writeVarInt(a.rev());
                },
                b -> new Action(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<Action> type() {
            return TYPE;
        }
    }

    /** One compact JSON snapshot. */
    public record State(String json) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE = new CustomPacketPayload.Type<>(ZalvoTia.id("state"));
        /**
         * The codec allows up to 32000 characters, but send() drops anything longer than 30000, so
         * snapshots from send() stay below this limit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, State> CODEC = StreamCodec.of(
                (b, s) -> b.writeUtf(s.json(), 32000),
                b -> new State(b.readUtf(32000)));

        @Override
        public Type<State> type() {
            return TYPE;
        }
    }

    /**
     * Holds at most one queued action per player. The receiver fills it, tick() drains it, and
     * death, disconnect and server stop clear it.
     */
    private static final Map<UUID, Action> PENDING = new HashMap<>();
    /**
     * Tick at which each player's last action was queued; this drives the 6-tick cooldown in the
     * receiver.
     */
    private static final Map<UUID, Long> LAST = new HashMap<>();
    /**
     * Tick until which tick() keeps pushing a snapshot every 20 ticks. SYNC sets it, and CLOSE or
     * expiry removes it.
     */
    private static final Map<UUID, Long> WATCH = new HashMap<>();
    /**
     * Tick of each player's last accepted SAFE_RETURN, for its 100-tick cooldown in execute().
     */
    private static final Map<UUID, Long> LAST_RETURN = new HashMap<>();
    /**
     * Tick of each player's last answered SYNC, for its 5-tick rate limit.
     */
    private static final Map<UUID, Long> LAST_SYNC = new HashMap<>();

    /**
     * State revision. Advances after EVERY queued action the tick handles;
     * clients stamp their clicks with the revision their screen was built
     * from. A mismatch on a state-changing action means the menu is stale:
     * it is refused, visibly, then refreshed.
     */
    private static volatile int revision = 0;

    /** Last context key per player (building, plot, gate, objective step). */
    private static final Map<UUID, String> CONTEXT = new HashMap<>();

    /**
     * Called once at startup; it wires the payload codecs, the receiver, the tick loop and the
     * cleanup hooks that keep the static maps in step with connected players.
     */
    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(Action.TYPE, Action.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(State.TYPE, State.CODEC);

        // The receiver never calls execute(): state changes are only queued here and run later
        // from tick().
        ServerPlayNetworking.registerGlobalReceiver(Action.TYPE, (action, context) -> {
            ServerPlayer player = context.player();
            if (!valid(action)) {
                return; // malformed or out-of-range: ignore, never throw, never grant
            }
            // Uses the server tick counter, the same clock tick() and the cooldown maps use, so
            // the differences below are in ticks.
            long tick = player.level().getServer().getTickCount();
            // The -100 default lets the first SYNC pass. Example: a SYNC answered at tick 200
            // means another at tick 203 gives 3 < 5 and is dropped, while one at tick 205 is
            // answered.
            if (action.id() == SYNC) {
                // SYNC is answered right away but rate-limited to dodge spam.
                if (tick - LAST_SYNC.getOrDefault(player.getUUID(), -100L) < 5) {
                    return;
                }
                LAST_SYNC.put(player.getUUID(), tick);
                WATCH.put(player.getUUID(), tick + 600L); // keep pushing for 30 s after opening
                push(player);
                return;
            }
            // CLOSE only ends the timed pushes; an action already queued for this player still
            // runs.
            if (action.id() == CLOSE) {
                WATCH.remove(player.getUUID());
                return;
            }
            // Refuse a second action while one result is still pending; allow a
            // retry after a short cooldown.
            if (PENDING.containsKey(player.getUUID())) {
                // The newer click is dropped, not swapped in, so the first queued click wins until
                // the next tick drains it.
                return;
            }
            // Example: an action queued at tick 40 blocks further queued clicks until tick 46.
            // Because PENDING is drained every tick, this cooldown is what really limits the rate.
            if (tick - LAST.getOrDefault(player.getUUID(), -100L) < 6) {
                return;
            }
            // LAST is stamped only when a click is queued, so dropped clicks never extend the
            // cooldown.
            LAST.put(player.getUUID(), tick);
            PENDING.put(player.getUUID(), action);
        });

        // tick() runs at the end of every server tick, after the world has updated.
        ServerTickEvents.END_SERVER_TICK.register(CyberNetwork::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                clear(handler.player.getUUID()));
        // The first snapshot is handed to the server's task queue rather than sent from inside the
        // join callback.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> push(handler.player)));
        // Drop a pending action when the player dies: it was issued against a
        // state that no longer exists, and executing it after the respawn must
        // not act on stale assumptions.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only the queued action goes; the cooldown and watch entries stay until disconnect.
            if (entity instanceof ServerPlayer player) {
                PENDING.remove(player.getUUID());
            }
        });
        // A torn-down server must not carry queues (or their timing state) into
        // the next singleplayer session.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // These maps are static and would otherwise outlive the server instance. The revision
            // is not reset here, but it is only ever compared for equality, so its absolute value
            // does not matter.
            PENDING.clear();
            LAST.clear();
            WATCH.clear();
            LAST_RETURN.clear();
            LAST_SYNC.clear();
            CONTEXT.clear();
        });
    }

    /** Forget every per-player runtime cache for a player who left. */
    private static void clear(UUID player) {
        // Removes the same six maps that SERVER_STOPPED clears, but only for one UUID.
        PENDING.remove(player);
        LAST.remove(player);
        WATCH.remove(player);
        CONTEXT.remove(player);
        LAST_RETURN.remove(player);
        LAST_SYNC.remove(player);
    }

    /** Validate the action enum and its argument. */
    public static boolean valid(Action action) {
        // Unknown ids fall to the default case and return false, and the receiver then ignores the
        // packet.
        int id = action.id();
        return switch (id) {
            // Actions without a parameter must send exactly 0; any other arg rejects the whole
            // packet.
            case SYNC, CLOSE, SAFE_RETURN, JOURNAL, BIKE_PRACTICE, BIKE_CALL, BIKE_PARK,
                    GEAR_WEAR, GEAR_REMOVE, BUILD_ROTATE, BUILD_REMOVE, BUILD_UNDO,
                    BUILD_SUPPLIES, BUILD_CHECK -> action.arg() == 0;
            // The bounds are half-open, so an arg equal to the array length is refused. execute()
            // and state() index these same arrays, and this check keeps those lookups in range.
            case BIKE_COLOUR -> action.arg() >= 0 && action.arg() < HoverBike.COLOURS.length;
            case BIKE_VARIANT -> action.arg() >= 0 && action.arg() < HoverBike.VARIANTS.length;
            // These carry a boolean as 0 or 1; execute() reads arg == 1 as on or as stop.
            case PREF_RAIN, PREF_MOTION, PREF_HUD, BUILD_PROVE -> action.arg() == 0 || action.arg() == 1;
            // HINT is 1-based: arg 1 means the first entry of Missions.ALL, and execute()
            // subtracts one.
            case HINT -> action.arg() >= 1 && action.arg() <= Missions.ALL.size();
            case GEAR_SELECT -> action.arg() >= 0 && action.arg() < CyberItems.VISOR_COLOURS.length;
            case BUILD_PLACE -> action.arg() >= 0 && action.arg() < PlotService.MODULES.size();
            default -> false;
        };
    }

    /** The current state revision (diagnostics and tests). */
    public static int revision() {
        return revision;
    }

    /** A server tick: execute at most one queued action per player, then push. */
    private static void tick(MinecraftServer server) {
        long tick = server.getTickCount();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // The action is removed before the checks below, so one that fails them is discarded
            // rather than kept for a later tick.
            Action queued = PENDING.remove(player.getUUID());
            // A dead or spectating player, or one outside the overworld, loses the queued action
            // with no message, no revision bump and no push.
            if (queued != null && player.isAlive() && !player.isSpectator()
                    && player.level().dimension() == Level.OVERWORLD) {
                // SYNC and CLOSE are never queued, so JOURNAL is the only read-only id that
                // reaches this check. The revision is one counter for all players. Example: a menu
                // built at revision 7 sends a click after another player's action has moved it to
                // 8, so the click is refused.
                if (!READ_ONLY_IDS.contains(queued.id()) && queued.rev() != revision) {
                    // The click came from a menu this world has moved past. Refuse
                    // with a visible message and refresh; never execute blind.
                    Fx.bar(player,
                            "The menu was out of date and has been refreshed. Please press again.", Fx.AMBER);
                } else {
                    // Only RuntimeException is caught. Whatever execute() changed before throwing
                    // stays in place, and the revision still advances below.
                    try {
                        execute(player, queued);
                    } catch (RuntimeException error) {
                        // A bad grant attempt must not break the tick loop or leave
                        // half-applied tracking: log, tell the player, carry on.
                        ZalvoTia.LOG.error(
                                "AMPERE CITY action " + queued.id() + " failed", error);
                        Fx.bar(player,
                                "That did not work (error logged). Nothing else changed.", Fx.WARN);
                    }
                }
                // Every handled action advances the revision, so every menu
                // built before it is stale from now on.
                revision++;
                // This push runs after the increment, so the refreshed menu carries the new
                // revision and the player's next press can match it.
                push(player);
            }
            // PUSH ON CONTEXT CHANGE: the instant someone walks into a new
            // building, plot, gate or objective step, the compass wants a frame.
            // Checked cheaply each second; a push is only sent when the context
            // actually changed.
            if (tick % 20 == 0) {
                // Every online player is checked on each 20th tick, whether or not a menu is open.
                PlayerProgress cp =
                        ProgressStore.player(player.getUUID());
                City.Building cb =
                        City.buildingAt(player.position());
                // The key joins building id (or "-"), the in-plot flag, the bike gate and the
                // objective step with "|". A change in any one part yields a different string.
                String ctx = (cb == null ? "-" : cb.id()) + "|"
                        + City.inPlotFeet(player.getX(), player.getY(), player.getZ()) + "|"
                        + BikeService.gate(player.getUUID()) + "|"
                        + Guide.objective(cp).step();
                // put() returns the old key, or null for a player with no stored key. The first
                // check after joining therefore always pushes.
                String prev = CONTEXT.put(player.getUUID(), ctx);
                // An unchanged key sends nothing, so a player who stands still costs one string
                // build per second.
                if (!ctx.equals(prev)) {
                    push(player);
                }
            }
            // Watch pushes also land on 20-tick multiples, so a context push and a watch push can
            // both go out in the same tick.
            Long watchUntil = WATCH.get(player.getUUID());
            if (watchUntil != null) {
                if (watchUntil < tick) {
                    WATCH.remove(player.getUUID());
                } else if (tick % 20 == 0) {
                    push(player);
                }
            }
        }
    }

    /** Perform one action. All PlayerProgress mutation happens here, on the server thread. */
    private static void execute(ServerPlayer player,
            Action action) {
        // Loaded once for the cases below that read or change progress; other cases ignore it.
        PlayerProgress pp = ProgressStore.player(player.getUUID());
        switch (action.id()) {
            case SAFE_RETURN -> {
                long tick = player.level().getServer().getTickCount();
                // The -1000 default lets the first return pass. Example: a return at tick 500
                // refuses any other until tick 600, and a refusal does not move the stamp.
                if (tick - LAST_RETURN.getOrDefault(player.getUUID(), -1000L) < 100) {
                    Fx.bar(player, "Wait a few seconds before returning again.", Fx.AMBER);
                    return;
                }
                LAST_RETURN.put(player.getUUID(), tick);
                // Dismounting first means the teleport moves the player alone, not whatever they
                // were riding.
                if (player.isPassenger()) {
                    player.stopRiding();
                }
                // Always targets the overworld spawn point. The empty flag set makes the
                // coordinates absolute, with SPAWN_YAW (180) and pitch 0.
                player.teleportTo(player.level().getServer().overworld(),
                        City.SPAWN.x, City.SPAWN.y, City.SPAWN.z,
                        Set.of(), City.SPAWN_YAW, 0.0f, true);
                Fx.bar(player, "Back in the Arrival Hall.", Fx.PALE);
            }
            case JOURNAL -> Guide.desk(player);
            case BIKE_PRACTICE -> BikeService.startPractice(player);
            case BIKE_CALL -> BikeService.call(player);
            case BIKE_PARK -> BikeService.park(player);
            case BIKE_COLOUR -> BikeService.chooseColour(player, action.arg());
            case BIKE_VARIANT -> BikeService.chooseVariant(player, action.arg());
            case HINT -> {
                // valid() limited arg to 1..ALL.size(), so arg - 1 is always a valid index.
                Missions.Mission mission = Missions.ALL.get(action.arg() - 1);
                if (Missions.state(pp, mission) == PlayerProgress.MissionState.UNAVAILABLE) {
                    Fx.bar(player,
                            "Finish the previous mission first: its hints open with it.", Fx.AMBER);
                    return;
                }
                // One glance is not enough: the hint WALL (2 -> 3) opens only
                // after the player has TRIED the machine on this mission.
                // Hints 1-2 stay free right away. Completed missions may always
                // be reviewed in full.
                if (pp.hints(mission.id()) >= 2
                        && pp.attempts(mission.id()) == 0
                        && !pp.completed(mission.id())) {
                    Fx.bar(player,
                            "Try the machine once first: hint 3 gives the whole answer.",
                            Fx.AMBER);
                    return;
                }
                // Trace: 0 hints shown gives level 1, then 2. At 2 with no attempts on an
                // uncompleted mission it is refused above; after an attempt it gives 3. At 3,
                // min(3, 4) keeps it at 3, so repeats re-show the last hint.
                int level = Math.min(3, pp.hints(mission.id()) + 1);
                pp.setHints(mission.id(), level);
                // Hints caution; they never grant.
                Fx.tag(player, mission.id() + " HINT " + level + "/3",
                        mission.hints().get(level - 1), Fx.AMBER);
            }
            case GEAR_SELECT -> Gear.select(player, action.arg());
            case GEAR_WEAR -> Gear.wear(player);
            case GEAR_REMOVE -> Gear.remove(player);
            case BUILD_PLACE -> PlotService.place(player, action.arg());
            case BUILD_ROTATE -> PlotService.rotateLast(player);
            case BUILD_REMOVE -> PlotService.removeLast(player);
            case BUILD_UNDO -> PlotService.undo(player);
            case BUILD_SUPPLIES -> {
                // Supplies need the player's feet in the plot or a position inside the MAKER
                // bounds; either one is enough.
                if (!City.inPlotFeet(player.getX(), player.getY(), player.getZ())
                        && !City.MAKER.bounds().contains(player.position())) {
                    Fx.bar(player,
                            "Supplies are handed out in the Maker Hall or inside your plot.", Fx.AMBER);
                    return;
                }
                PlotService.giveSupplies(player);
            }
            case BUILD_CHECK -> PlotService.check(player);
            case BUILD_PROVE -> {
                // valid() allows only 0 or 1 here, so 0 starts proving and 1 stops it.
                if (action.arg() == 0) {
                    MissionC12.prove(player);
                } else {
                    MissionC12.stop(player);
                }
            }
            case PREF_RAIN -> {
                // Rain is one shared world state, so this saves the preference
                // and sets it via the server command (status output suppressed
                // so the menu row stays clean). Dedicated servers keep weather
                // server-owned: the setting is refused there.
                if (player.level().getServer().isDedicatedServer()) {
                    Fx.bar(player, "Weather is set by the server owner here.",
                            Fx.AMBER);
                    return;
                }
                // The preference is saved before the command runs, and the snapshot then reports
                // rain from the live world, not from this saved value.
                pp.setPref("rain", action.arg() == 1);
                // The source is the server's own command source with output suppressed, so the
                // weather command sends no chat feedback.
                var src = player.level().getServer().createCommandSourceStack()
                        .withSuppressedOutput();
                player.level().getServer().getCommands().performPrefixedCommand(src,
                        action.arg() == 1 ? "weather rain" : "weather clear");
                Fx.bar(player,
                        action.arg() == 1 ? "Rain on." : "Rain off (clear night).", Fx.PALE);
            }
            // Only stored here. The snapshot sends it back, and nothing in this class applies it
            // to the world.
            case PREF_MOTION -> pp.setPref("reducedMotion", action.arg() == 1);
            case PREF_HUD -> pp.setPref("hud", action.arg() == 1);
            default -> {
            }
        }
    }

    /** Char length of the current snapshot. */
    public static int stateSize(ServerPlayer player) {
        // Builds the same snapshot a push would send, with open set to -1, and measures it in
        // characters, the unit send() checks against its 30000 limit.
        return state(player, -1).toString().length();
    }

    /** Open a screen client-side, with its own snapshot attached. */
    public static void open(ServerPlayer player, int screen) {
        // The screen number is written as "open" in the snapshot; push() passes -1 to mean no
        // screen.
        send(player, screen);
    }

    /** Push a fresh snapshot without opening a screen. */
    public static void push(ServerPlayer player) {
        send(player, -1);
    }

    /**
     * Guards run from cheapest to costliest: no real connection, then a client that cannot receive
     * State, then the snapshot build, then the size limit. Each one skips this push without
     * throwing.
     */
    private static void send(ServerPlayer player, int open) {
        // Fabric's FakePlayer extends ServerPlayer but has no real connection.
        // Never network a fake player.
        if (player instanceof FakePlayer) {
            return;
        }
        // This returns early when the player's client cannot receive State packets, so the
        // snapshot is never built for it.
        if (!ServerPlayNetworking.canSend(player, State.TYPE)) {
            return;
        }
        String json;
        try {
            // A failure here is logged and skipped, and the next push, from context, watch or
            // action, carries full state again.
            json = state(player, open).toString();
        } catch (RuntimeException error) {
            // A failed snapshot must not break the caller. Skip this push;
            // a later push carries fresh state.
            ZalvoTia.LOG.error("AMPERE CITY state for "
                    + player.getScoreboardName() + " failed", error);
            return;
        }
        // The 30000 limit sits below the codec's 32000 limit; an oversized snapshot is logged and
        // not sent at all, never cut short.
        if (json.length() > 30000) {
            ZalvoTia.LOG.error("AMPERE CITY state too large ({} chars); not sent", json.length());
            return;
        }
        // Every snapshot is complete, never a diff, so a skipped push loses nothing that a later
        // one cannot restore.
        ServerPlayNetworking.send(player, new State(json));
    }

    /** Build the per-screen JSON snapshot. */
    static JsonObject state(ServerPlayer player, int open) {
        // Progress is read fresh on every build; nothing in the snapshot is cached between pushes.
        PlayerProgress pp = ProgressStore.player(player.getUUID());
        JsonObject o = new JsonObject();
        // Clients stamp their next click with this value, and tick() compares it with the revision
        // at execution time.
        o.addProperty("rev", revision);
        o.addProperty("ready", ProgressStore.loaded());
        o.addProperty("readOnly", ProgressStore.readOnly());
        // Either -1 (a push) or the screen number passed to open().
        o.addProperty("open", open);
        o.addProperty("version", ZalvoTia.VERSION);

        Guide.Objective objective = Guide.objective(pp, player);
        JsonObject goal = new JsonObject();
        goal.addProperty("step", objective.step());
        goal.addProperty("title", objective.title());
        goal.addProperty("detail", objective.detail());
        goal.addProperty("tx", objective.target().getX());
        goal.addProperty("ty", objective.target().getY());
        goal.addProperty("tz", objective.target().getZ());
        goal.addProperty("place", objective.place());
        o.add("objective", goal);
        City.Building here = City.buildingAt(player.position());
        City.Room room = City.roomAt(player.position());
        // Picks the most specific label: room plus building, then building alone, then "Your
        // plot", then the district name.
        o.addProperty("where", room != null ? room.name() + ", " + here.name()
                : here != null ? here.name()
                : City.inPlotFeet(player.getX(), player.getY(), player.getZ()) ? "Your plot"
                : City.districtAt(player.getX(), player.getY(), player.getZ()));
        o.addProperty("shards", pp.shardCount());
        o.addProperty("shardsTotal", City.SHARDS.size());
        // Shard run: found/total per area.
        JsonArray shardAreas = new JsonArray();
        // For each area, every shard is scanned, counting the area's total and those the player
        // holds; areas with no shards report 0/0.
        for (String area : City.SHARD_AREAS) {
            int total = 0;
            int found = 0;
            for (City.Shard s : City.SHARDS) {
                if (s.area().equals(area)) {
                    total++;
                    if (pp.hasShard(s.id())) {
                        found++;
                    }
                }
            }
            JsonObject a = new JsonObject();
            a.addProperty("area", area);
            a.addProperty("found", found);
            a.addProperty("total", total);
            shardAreas.add(a);
        }
        o.add("shardAreas", shardAreas);
        o.addProperty("px", player.getBlockX());
        o.addProperty("py", player.getBlockY());
        o.addProperty("pz", player.getBlockZ());
        o.addProperty("riding", player.isPassenger());

        JsonArray missions = new JsonArray();
        for (Missions.Mission m : Missions.ALL) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", m.id());
            entry.addProperty("title", m.title());
            entry.addProperty("concept", m.concept());
            entry.addProperty("where", m.where());
            entry.addProperty("state", Missions.state(pp, m).name());
            entry.addProperty("attempts", pp.attempts(m.id()));
            entry.addProperty("trace", pp.trace(m.id()));
            int revealed = pp.hints(m.id());
            JsonArray h = new JsonArray();
            // Only revealed hints are sent. The loop also stops at the list size, so a stored
            // count above it sends the whole list without an index error.
            for (int i = 0; i < revealed && i < m.hints().size(); i++) {
                h.add(m.hints().get(i));
            }
            entry.add("hints", h);
            missions.add(entry);
        }
        o.add("missions", missions);

        JsonObject bike = new JsonObject();
        bike.addProperty("state", BikeService.state(player));
        bike.addProperty("gate", BikeService.gate(player.getUUID()));
        bike.addProperty("gates", City.PRACTICE_GATES.size());
        bike.addProperty("best", PlayerProgress.num(pp.bike(), "practiceBestTicks", -1));
        // The chosen colour index is turned into its name from the same COLOURS array that valid()
        // checks BIKE_COLOUR against.
        bike.addProperty("colour", HoverBike.COLOURS[BikeService.chosenColour(pp)]);
        HoverBike owned =
                BikeService.bikeOf(player.getUUID());
        // An empty string means no bike is out, or only the practice bike is.
        bike.addProperty("out", owned == null || owned.practice() ? ""
                : HoverBike.COLOURS[owned.colour()]);
        bike.addProperty("goldUnlocked", pp.has("shards_all"));
        // Specialist hovercycles: the selected model plus each one's
        // unlock state, unlock hint and feel.
        bike.addProperty("variant", HoverBike.VARIANTS[
                BikeService.chosenVariant(pp)]);
        bike.addProperty("variantOut", owned == null || owned.practice() ? ""
                : HoverBike.VARIANTS[owned.variant()]);
        JsonArray models = new JsonArray();
        for (int i = 0; i < HoverBike.VARIANTS.length; i++) {
            JsonObject one = new JsonObject();
            one.addProperty("id", HoverBike.VARIANTS[i]);
            one.addProperty("unlocked", BikeService.variantUnlocked(pp, i));
            one.addProperty("how", BikeService.unlockHint(i));
            one.addProperty("feel", HoverBike.FEEL[i]);
            models.add(one);
        }
        bike.add("variants", models);
        o.add("bike", bike);

        JsonObject gear = new JsonObject();
        gear.addProperty("selected", pp.gearSelected());
        gear.addProperty("worn", Gear.worn(player));
        o.add("gear", gear);

        JsonObject plot = new JsonObject();
        // The world data stores the owner as a UUID string; the empty default stands for an
        // unclaimed plot.
        String owner = PlayerProgress.str(ProgressStore.world(), "plotOwner", "");
        plot.addProperty("claimed", owner.equals(player.getUUID().toString()));
        // An unclaimed plot gives false here as well as false for "claimed".
        plot.addProperty("ownedByOther", !owner.isEmpty() && !owner.equals(player.getUUID().toString()));
        plot.addProperty("inside", City.inPlotFeet(player.getX(), player.getY(), player.getZ()));
        plot.addProperty("history", PlotService.historySize(pp));
        plot.addProperty("circuit", pp.has("plot_circuit"));
        // The wait comes in ticks, and dividing by 20 gives whole seconds, cut short: 39 ticks
        // gives 1.
        plot.addProperty("supplyWait",
                PlotService.supplyWait(player.getUUID(), player.level().getServer().getTickCount()) / 20L);
        JsonArray mods = new JsonArray();
        for (PlotService.Module m
                : PlotService.MODULES.values()) {
            JsonObject one = new JsonObject();
            one.addProperty("id", m.id());
            one.addProperty("name", m.name());
            one.addProperty("role", m.role());
            one.addProperty("unlocked", PlotService.unlocked(pp, m.id()));
            one.addProperty("how", PlotService.unlockHint(m.id()));
            mods.add(one);
        }
        plot.add("modules", mods);
        o.add("plot", plot);

        JsonArray discoveries = new JsonArray();
        for (Discoveries.Discovery d
                : Discoveries.ALL) {
            JsonObject one = new JsonObject();
            one.addProperty("id", d.id());
            one.addProperty("title", d.title());
            one.addProperty("found", pp.discovered(d.id()));
            one.addProperty("hint", d.hint());
            if (pp.discovered(d.id())) {
                one.addProperty("text", d.text());
            }
            discoveries.add(one);
        }
        o.add("discoveries", discoveries);

        JsonObject prefs = new JsonObject();
        prefs.addProperty("rain", player.level().isRaining());
        prefs.addProperty("reducedMotion", pp.pref("reducedMotion", false));
        prefs.addProperty("hud", pp.pref("hud", true));
        o.add("prefs", prefs);
        o.addProperty("streetLights", CityState.streetLights());
        // Build mode is live only inside the owner's plot.
        o.addProperty("buildMode", Protection.ownsPlot(player)
                && City.inPlotFeet(player.getX(), player.getY(), player.getZ()));
        // plot was added to o above. Gson's JsonObject keeps the element itself, so these later
        // properties still appear in the output.
        plot.addProperty("proving", MissionC12.busy());
        plot.addProperty("district", MissionC12.districtOn());

        // Live story state: beats scale with completed missions, and the ending
        // joins once every mission is fixed.
        JsonObject story = new JsonObject();
        String beat = Story.latest(pp);
        story.addProperty("fixed", Story.fixed(pp));
        story.addProperty("total", Missions.ALL.size());
        // PREMISE is always sent, so the city's reason to exist is in the panel
        // before any story beat.
        story.addProperty("premise", Story.PREMISE);
        // An empty beat sends an empty line rather than calling Story.line().
        story.addProperty("latest", beat.isEmpty() ? "" : Story.line(beat));
        // The ending is sent only when the count of fixed missions equals the mission count, and
        // it is empty otherwise.
        story.addProperty("ending",
                Story.fixed(pp)
                        == Missions.ALL.size()
                        ? Story.ENDING : "");
        o.add("story", story);

        // The "reward" key is left out entirely when there is no reward, so clients must treat it
        // as optional.
        JsonObject clear = Reward.json(player);
        if (clear != null) {
            o.add("reward", clear);
        }
        return o;
    }
}
