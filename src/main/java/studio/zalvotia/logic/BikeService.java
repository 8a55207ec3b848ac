/*
 * Tracks at most one hover bike per owner and runs everything around it: unlocking through a gated
 * practice loop, calling an owned bike to a lane or pad, saving colour and shape choices, idle
 * parking and timed Skyway laps. register must run once at startup. It installs the HoverBike
 * callbacks, which feed every move into moved. It also hooks server, connection, death and
 * level-change events, all of which funnel into remove. Every per-owner map is static and keyed by
 * the owner's UUID, and remove is the one place that tears down a bike and all its per-owner state
 * together.
 */
package studio.zalvotia.logic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityLevelChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.content.HoverBike;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/** Spawns and drives hover bikes: the practice loop, calling your bike, parking it. */
public final class BikeService {

	private BikeService() {
	}

	/** Owner uuid -> their bike. One bike per player, always. */
	private static final Map<UUID, HoverBike> BIKES = new HashMap<>();
	/** Practice loop: owner -> index of next gate. */
	private static final Map<UUID, Integer> GATE = new HashMap<>();
	/**
	 * Server tick at which the owner's practice loop started; finishPractice subtracts it to time
	 * the loop.
	 */
	private static final Map<UUID, Long> PRACTICE_START = new HashMap<>();
	/**
	 * Tick at which the once-a-second check first saw an unridden bike; it is cleared whenever the
	 * bike has a rider.
	 */
	private static final Map<UUID, Long> IDLE_SINCE = new HashMap<>();
	/**
	 * Tick before which the speedometer bar stays silent, so gate, checkpoint and lap messages are
	 * not overwritten at once.
	 */
	private static final Map<UUID, Long> LAST_BAR = new HashMap<>();
	/** Skyway lap timing: owner -> {start tick, bit i = checkpoint zone i crossed}. */
	private static final Map<UUID, long[]> LAP = new HashMap<>();
	/**
	 * Set on SERVER_STARTED and nulled on SERVER_STOPPED; isTracked reports false while it is
	 * null.
	 */
	private static MinecraftServer server;

	public static void register() {
		// The callbacks read this class's static maps, so a bike that a newer spawn has replaced
		// in BIKES stops being tracked, and its removal leaves the newer entry alone.
		HoverBike.hooks = new HoverBike.BikeHooks() {
			@Override public boolean isTracked(HoverBike bike) {
				// A bike counts as tracked only while it is still the owner's current entry and
				// the owner is online, connected and in the same level as the bike.
				if (bike.owner() == null || BIKES.get(bike.owner()) != bike || server == null) return false;
				var p = server.getPlayerList().getPlayer(bike.owner());
				return p != null && !p.hasDisconnected() && p.level() == bike.level();
			}
			@Override public boolean mayMount(HoverBike bike, Player p) {
				return p.getUUID().equals(bike.owner());
			}
			@Override public void onLaneEnd(HoverBike bike, ServerPlayer p) {
				Fx.bar(p, "Hover lane ends here. Bikes ride on the dark asphalt lanes only.", Fx.AMBER);
			}
			@Override public void onRemoved(HoverBike bike) {
				// The identity check keeps a stale bike's removal from deleting a newer bike
				// registered for the same owner.
				if (bike.owner() != null && BIKES.get(bike.owner()) == bike) BIKES.remove(bike.owner());
			}
			@Override public void onMoved(HoverBike bike, ServerPlayer p,
					Vec3 from, Vec3 to, double speed) {
				BikeService.moved(bike, p, from, to, speed);
			}
		};

		ServerLifecycleEvents.SERVER_STARTED.register(s -> server = s);
		ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
			// Keys are copied to an array because remove mutates BIKES during the loop. Bikes are
			// discarded here while the levels still exist, and SERVER_STOPPED then wipes the maps.
			for (UUID id : BIKES.keySet().toArray(new UUID[0])) remove(id);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(s -> {
			BIKES.clear(); GATE.clear(); PRACTICE_START.clear(); IDLE_SINCE.clear(); LAST_BAR.clear();
			LAP.clear();
			server = null;
		});
		ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
			remove(h.player.getUUID());
			GATE.remove(h.player.getUUID());
		});
		ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
			if (dead instanceof ServerPlayer p) remove(p.getUUID());
		});
		// Every exit path (disconnect, death, changing level) discards the bike, so a bike never
		// follows its owner into another level.
		ServerEntityLevelChangeEvents.AFTER_PLAYER_CHANGE_LEVEL.register((p, from, to) -> remove(p.getUUID()));

		// Gate hint and idle parking.
		ServerTickEvents.END_SERVER_TICK.register(s -> {
			// Runs once every 20 ticks. With nobody practising, the gate guide gets -1; otherwise
			// it shows the next gate of whichever owner the HashMap iterates first.
			if (s.getTickCount() % 20 != 0) return;
			if (GATE.isEmpty()) Guide.showGates(-1);
			else Guide.showGates(GATE.values().iterator().next());
			long now = s.getTickCount();
			// Works on a snapshot of the keys so entries can be removed inside the loop; a missing
			// or removed bike, or one whose owner is offline, only loses its map entry here.
			for (UUID id : BIKES.keySet().toArray(new UUID[0])) {
				HoverBike bike = BIKES.get(id);
				var p = s.getPlayerList().getPlayer(id);
				if (bike == null || bike.isRemoved() || p == null) { BIKES.remove(id); continue; }
				// A ridden bike clears its idle stamp, so the clock starts fresh at the first
				// check after the rider steps off.
				if (bike.isVehicle()) { IDLE_SINCE.remove(id); continue; }
				// computeIfAbsent stamps the first idle check and keeps that stamp afterwards.
				// Example: stamped at tick 1000, the bike is parked at the first check after tick
				// 7000, because 6000 ticks is five minutes at 20 ticks a second. The radius is squared
				// like distanceToSqr, so the range is BIKE_PARK_RADIUS (200) blocks.
				long idle = IDLE_SINCE.computeIfAbsent(id, k -> now);
				// Far from owner or unused for a few minutes: park it in the garage.
				if (p.distanceToSqr(bike) > City.BIKE_PARK_RADIUS * City.BIKE_PARK_RADIUS || now - idle > 6000L) {
					remove(id);
					Fx.bar(p, "Your hover bike was parked in the garage.", Fx.PALE);
				}
			}
		});
	}

	/**
	 * Filters out an entry whose entity is already removed, so callers can treat null as parked.
	 */
	public static HoverBike bikeOf(UUID owner) {
		HoverBike b = BIKES.get(owner);
		return (b != null && !b.isRemoved()) ? b : null;
	}

	/**
	 * Index of the owner's next practice gate, or -1 when the owner is not in a practice loop.
	 */
	public static int gate(UUID owner) {
		return GATE.getOrDefault(owner, -1);
	}

	/**
	 * Clears every per-owner map before discarding, so the removal callback finds no entry left.
	 * The gate arch is hidden once no one is practising, and the rider is ejected before the
	 * entity is discarded.
	 */
	public static void remove(UUID owner) {
		HoverBike bike = BIKES.remove(owner);
		IDLE_SINCE.remove(owner);
		GATE.remove(owner);
		PRACTICE_START.remove(owner);
		LAST_BAR.remove(owner);
		LAP.remove(owner);
		if (GATE.isEmpty()) GateArch.hide();
		if (bike != null && !bike.isRemoved()) {
			bike.ejectPassengers();
			bike.discard();
		}
	}

	/** State string for the player's bike. */
	public static String state(ServerPlayer player) {
		// Checks run in unlock order: C01 first, then ownership, then whether a bike is out and
		// ridden by this player. Example: C01 done, bike not owned, practice running gives
		// PRACTICE.
		PlayerProgress st = ProgressStore.player(player.getUUID());
		HoverBike bike = bikeOf(player.getUUID());
		if (!st.completed("C01")) return "LOCKED";
		if (!st.bikeOwned()) return GATE.containsKey(player.getUUID()) ? "PRACTICE" : "PRACTICE_READY";
		if (bike == null) return "PARKED";
		return bike.hasPassenger(player) ? "RIDING" : "OUT";
	}

	/** Bike terminal: starts practice until the bike is owned, then calls it. */
	public static void terminal(ServerPlayer player) {
		PlayerProgress st = ProgressStore.player(player.getUUID());
		if (!st.completed("C01")) {
			Fx.tag(player, "BIKE TERMINAL", "The hover lanes have no signal yet. Restart the street lights"
					+ " first (C01 in The Lab).", Fx.WARN);
		} else if (!st.bikeOwned()) {
			startPractice(player);
		} else {
			call(player);
		}
	}

	/** Starts the practice loop (the first-bike challenge) and drops a ready bike at pad 1. */
	public static void startPractice(ServerPlayer player) {
		PlayerProgress st = ProgressStore.player(player.getUUID());
		if (!st.completed("C01")) {
			Fx.bar(player, "Practice opens after the street lights are restored (C01).", Fx.WARN);
			return;
		}
		if (st.bikeOwned()) {
			call(player);
			return;
		}
		if (player.isPassenger()) {
			Fx.bar(player, "Step off first (SHIFT).", Fx.AMBER);
			return;
		}
		// spawn clears this owner's old bike and all per-owner state, so GATE and PRACTICE_START
		// must be set after it, not before.
		HoverBike bike = spawn(player, City.BIKE_PAD_1, 90f, true);
		if (bike == null) return;
		GATE.put(player.getUUID(), 0);
		PRACTICE_START.put(player.getUUID(), (long) player.level().getServer().getTickCount());
		// Mounts the player only within 12 blocks of the spawned bike (squared distance under
		// 144); otherwise the practice bike waits at pad 1.
		if (player.distanceToSqr(bike) < 12 * 12) player.startRiding(bike);
		Guide.showGates(0);
		CyberNetwork.push(player);
		Fx.title(player, "PRACTICE LOOP", "Ride through 6 gates: follow NEXT.", Fx.AMBER);
		Fx.tag(player, "PRACTICE", "W = go, S = brake, A/D = steer (or look where you want to go),"
				+ " SHIFT = step off. Bikes stay on the dark asphalt.", Fx.AMBER);
	}

	/** Calls your bike: spawns at your feet on a lane, or waits on the nearest pad. */
	public static void call(ServerPlayer player) {
		PlayerProgress st = ProgressStore.player(player.getUUID());
		if (!st.bikeOwned()) {
			Fx.bar(player, "Finish the practice loop first to own a bike.", Fx.AMBER);
			return;
		}
		if (player.isPassenger()) {
			Fx.bar(player, "You are already riding.", Fx.PALE);
			return;
		}
		var level = player.level();
		if (level.dimension() != Level.OVERWORLD) {
			Fx.bar(player, "Hover bikes only work in AMPERE CITY.", Fx.WARN);
			return;
		}
		// The lane test looks at the block directly under the player's feet.
		BlockPos under = player.blockPosition().below();
		boolean onLane = HoverBike.isLane(level.getBlockState(under));
		// Nearest pad for the on-pad call and the fallback.
		City.Pad pad = City.BIKE_PADS.get(0);
		for (City.Pad p : City.BIKE_PADS) {
			if (p.pos().distSqr(player.blockPosition()) < pad.pos().distSqr(player.blockPosition())) pad = p;
		}
		// Standing on a lane is enough. Otherwise the nearest pad must lie within BIKE_CALL_RANGE
		// (160 blocks, squared distance 25600).
		boolean onPad = onLane || pad.pos().distSqr(player.blockPosition()) <= City.BIKE_CALL_RANGE * City.BIKE_CALL_RANGE;
		if (!onPad) {
			Fx.bar(player, "No bike pad nearby. Walk to a dark asphalt road (or a bike pad)"
					+ " and call your bike again.", Fx.AMBER);
			return;
		}
		// On a lane the bike appears under the player, facing the way they look; otherwise it
		// appears on the pad with the pad's yaw.
		HoverBike bike = onLane ? spawn(player, under, player.getYRot(), false) : spawn(player, pad.pos(), pad.yaw(), false);
		if (bike == null) return;
		// Variant 0 adds no shape label, so a standard bike is named by its colour alone.
		String name = HoverBike.label(bike.colour()) + (bike.variant() == 0 ? "" : " "
				+ HoverBike.variantLabel(bike.variant()));
		Fx.tag(player, "BIKE", onLane
				? "Your " + name + " bike is here. Right-click it to ride."
				: "Your " + name + " bike is waiting on the nearest bike pad (" + pad.name() + ")."
						+ " Stand on a dark asphalt lane to call it right to you.", Fx.CYAN);
	}

	/** The player's chosen colour index, resolving GOLD against the shard gate. */
	public static int chosenColour(PlayerProgress st) {
		// GOLD is honoured only with shards_all. Example: the saved id matches GOLD but shards_all
		// is missing, so the loop skips it and the method returns 0; with shards_all and an
		// unmatched id it returns GOLD.
		boolean gold = st.has("shards_all");
		String id = st.bikeColour();
		for (int i = 0; i < HoverBike.COLOURS.length; i++) {
			if (HoverBike.COLOURS[i].equals(id) && (i != HoverBike.GOLD || gold)) return i;
		}
		return gold ? HoverBike.GOLD : 0;
	}

	/** Saves the player's own bike colour: the next call shows it; a bike already out
	 * keeps its current lights until it is called again. */
	public static void chooseColour(ServerPlayer player, int index) {
		// Out-of-range indexes are ignored without any message.
		if (index < 0 || index >= HoverBike.COLOURS.length) return;
		PlayerProgress st = ProgressStore.player(player.getUUID());
		String want = HoverBike.COLOURS[index];
		String name = HoverBike.label(index);
		if (!st.bikeOwned()) {
			Fx.bar(player, "Finish the practice loop first: colours are for your own bike.", Fx.AMBER);
			return;
		}
		if (index == HoverBike.GOLD && !st.has("shards_all")) {
			Fx.bar(player, "GOLD unlocks when you have all " + City.SHARDS.size() + " data shards"
					+ " (you have " + st.shardCount() + "). Nothing changed.", Fx.AMBER);
			return;
		}
		// Compares against the raw saved id, so choosing the current colour again writes nothing.
		if (want.equals(st.bikeColour())) {
			Fx.bar(player, name + " is already your bike colour.", Fx.PALE);
			return;
		}
		st.setBikeColour(want);
		var bike = bikeOf(player.getUUID());
		// A practice bike or no bike gets the call-it message; only an owned bike that is out
		// reports whether its lights already match.
		if (bike != null && !bike.practice()) {
			if (bike.colour() == index) {
				Fx.bar(player, "Colour saved: " + name + ". The bike out now already has " + name
						+ " lights.", Fx.CYAN);
			} else {
				Fx.bar(player, "Colour saved: " + name + ". The bike out now keeps its "
						+ HoverBike.label(bike.colour()) + " lights until you call it again.", Fx.CYAN);
			}
		} else {
			Fx.bar(player, "Colour saved: " + name + ". Call your bike to ride it in " + name + ".",
					Fx.CYAN);
		}
	}

	/** Variant index {@link HoverBike#VARIANTS} and its progress gate. */
	public static boolean variantUnlocked(PlayerProgress st, int index) {
		// Index 0 is always open; 1 needs the bike_spark flag granted by the first full Skyway
		// lap, and 2 needs C05. Any other index is locked.
		return index == 0
				|| (index == 1 && st.has("bike_spark"))
				|| (index == 2 && st.completed("C05"));
	}

	/** What a locked variant still needs. */
	public static String unlockHint(int index) {
		return index == 1 ? "Ride one full Skyway lap to unlock SPARK."
				: index == 2 ? "Finish C05 Charge Counter (Robot Works) to unlock HAULER." : "";
	}

	/** The player's chosen variant index, falling back to STANDARD for any locked/unknown
	 * saved id. */
	public static int chosenVariant(PlayerProgress st) {
		// Returns the first VARIANTS entry that equals the saved id and is unlocked, else 0.
		String id = st.bikeVariant();
		for (int i = 0; i < HoverBike.VARIANTS.length; i++) {
			if (HoverBike.VARIANTS[i].equals(id) && variantUnlocked(st, i)) return i;
		}
		if (!id.isEmpty() && !id.equals("standard")) {
			ZalvoTia.LOG.debug("AMPERE CITY: saved bike shape '{}' is unknown or locked; using STANDARD", id);
		}
		return 0;
	}

	/** Saves the bike shape for the next call; a bike already out keeps its frame
	 * until it is called again. */
	public static void chooseVariant(ServerPlayer player, int index) {
		if (index < 0 || index >= HoverBike.VARIANTS.length) return;
		PlayerProgress st = ProgressStore.player(player.getUUID());
		String want = HoverBike.VARIANTS[index];
		String name = HoverBike.variantLabel(index);
		if (!st.bikeOwned()) {
			Fx.bar(player, "Finish the practice loop first: bike shapes are for your own bike.", Fx.AMBER);
			return;
		}
		if (!variantUnlocked(st, index)) {
			Fx.bar(player, unlockHint(index) + " Nothing changed.", Fx.AMBER);
			return;
		}
		// Compares with the resolved variant, so a saved id that is locked or unknown counts as 0
		// here.
		if (index == chosenVariant(st)) {
			Fx.bar(player, name + " is already your bike.", Fx.PALE);
			return;
		}
		st.setBikeVariant(want);
		var bike = bikeOf(player.getUUID());
		if (bike != null && !bike.practice()) {
			if (bike.variant() == index) {
				Fx.bar(player, "Bike saved: " + name + ". The bike out now is already a " + name + ".",
						Fx.CYAN);
			} else {
				Fx.bar(player, "Bike saved: " + name + ". The bike out now stays a "
						+ HoverBike.variantLabel(bike.variant()) + " until you call it again.", Fx.CYAN);
			}
		} else {
			Fx.bar(player, "Bike saved: " + name + " (" + HoverBike.FEEL[index]
					+ "). Call your bike to ride it.", Fx.CYAN);
		}
	}

	/** Per-player, per-shape lap record key. STANDARD uses the plain key; the other
	 * shapes carry their own records. */
	public static String lapKey(int variant) {
		// Example: variant 0 maps to skywayBestTicks, and any other variant maps to
		// skywayBestTicks_ followed by its VARIANTS entry.
		return variant == 0 ? "skywayBestTicks" : "skywayBestTicks_" + HoverBike.VARIANTS[variant];
	}

	/** Parks the player's bike in the garage (removes it). */
	public static void park(ServerPlayer player) {
		// bikeOf also treats an entity that is already removed as parked.
		if (bikeOf(player.getUUID()) == null) {
			Fx.bar(player, "Your bike is already parked.", Fx.PALE);
			return;
		}
		remove(player.getUUID());
		GATE.remove(player.getUUID());
		Fx.bar(player, "Bike parked in the garage. Call it from the Bikes tab or the Bike Terminal.",
				Fx.PALE);
	}

	// -- internals ------------------------------------------------------

	private static HoverBike spawn(ServerPlayer player, BlockPos pos, float yaw, boolean practice) {
		// Replaces any bike the player already has, which also ends any practice loop and lap in
		// progress.
		remove(player.getUUID());
		ServerLevel level = player.level();
		HoverBike bike = ZalvoTia.HOVER_BIKE.create(level, EntitySpawnReason.TRIGGERED);
		// When creation fails the player is left with no bike, because the old one is already
		// gone.
		if (bike == null) return null;
		// Centres the bike on the block and places it one block plus HOVER (0.45) above the given
		// position.
		bike.snapTo(pos.getX() + 0.5, pos.getY() + 1 + HoverBike.HOVER, pos.getZ() + 0.5, yaw, 0);
		bike.setup(player.getUUID(), practice);
		// Practice bikes always get colour and shape 0; owned bikes take the saved choices,
		// checked against their unlocks.
		bike.setColour(practice ? 0 : chosenColour(ProgressStore.player(player.getUUID())));
		bike.setVariant(practice ? 0 : chosenVariant(ProgressStore.player(player.getUUID())));
		BIKES.put(player.getUUID(), bike);
		level.addFreshEntity(bike);
		return bike;
	}

	/** From the HoverBike callback: practice-gate logic, skyway laps, speedometer. */
	private static void moved(HoverBike bike, ServerPlayer player, Vec3 from, Vec3 to, double speed) {
		// Gate clearing is checked first and returns early on a clear, so that move neither times
		// laps nor draws the speed bar.
		long now = player.level().getServer().getTickCount();

		// Practice gates: driving the bike through the next gate box's plane.
		Integer next = GATE.get(player.getUUID());
		// Needs a practice bike; an owned bike never clears gates even if a GATE entry exists.
		if (next != null && bike.practice() && next < City.PRACTICE_GATES.size()) {
			City.Gate g = City.PRACTICE_GATES.get(next);
			boolean cleared = false;
			// Samples five points along the move (fractions 0, 0.25, 0.5, 0.75 and 1), so a fast
			// bike that crosses a thin gate box within one tick still counts.
			for (int i = 0; i <= 4 && !cleared; i++) {
				cleared = g.box().contains(from.lerp(to, i / 4.0));
			}
			if (cleared) {
				// Example: with six gates, clearing index 5 makes next 6, which equals the size
				// and finishes the loop.
				GATE.put(player.getUUID(), ++next);
				if (next < City.PRACTICE_GATES.size()) {
					Guide.showGates(next);
					CyberNetwork.push(player);
					Fx.good(player, player.blockPosition());
					Fx.bar(player, g.label() + " cleared. Next: " + City.PRACTICE_GATES.get(next).label(),
							Fx.OK);
					LAST_BAR.put(player.getUUID(), now + 30); // do not let the speed bar overwrite this
				} else {
					finishPractice(player, bike, now);
				}
				return;
			}
		}

		// Skyway lap timing (own bike only, up on the skyway).
		if (!bike.practice() && to.y >= City.SKY_Y) {
			skywayLap(player, to, now, bike.variant());
		} else if (to.y < 74) {
			LAP.remove(player.getUUID());
		}

		// Speedometer bar, rate-limited.
		if (now < LAST_BAR.getOrDefault(player.getUUID(), 0L)) return;
		LAST_BAR.put(player.getUUID(), now + 4);
		String spd = String.format(Locale.ROOT, "%.1f", speed);
		String nextName = next != null && next < City.PRACTICE_GATES.size()
				? "     NEXT: " + City.PRACTICE_GATES.get(next).label() : "";
		long[] lap = LAP.get(player.getUUID());
		// Elapsed lap seconds are ticks / 20, and the checkpoint count is the number of set bits
		// in lap[1].
		String lapPart = lap == null ? "" : String.format(Locale.ROOT,
				"     LAP %.1f s  checkpoints %d / 3", (now - lap[0]) / 20.0, Long.bitCount(lap[1]));
		Fx.bar(player, spd + " blocks/s" + nextName + lapPart + "     SHIFT = step off", Fx.CYAN);
	}

	/** Skyway lap: checkpoints along the lap, a timed run, per-player record,
	 * and the SPARK reward on the first full lap. */
	public static void skywayLap(ServerPlayer player, Vec3 pos, long now) {
		skywayLap(player, pos, now, 0);
	}

	/** Variant-aware core: records and the reward card read this shape's key. */
	public static void skywayLap(ServerPlayer player, Vec3 pos, long now, int variant) {
		// Takes the first zone that contains pos. Zone 0 is the start and finish line; zones above
		// 0 are section checkpoints.
		int box = -1;
		for (int i = 0; i < City.LAP_ZONES.size() && box < 0; i++) if (City.LAP_ZONES.get(i).contains(pos)) box = i;
		if (box < 0) return;
		long[] lap = LAP.get(player.getUUID());
		if (box > 0) { // a section checkpoint: count it once per lap
			// A checkpoint counts only once a lap has been armed at zone 0; crossing it again
			// leaves the bit alone and shows nothing.
			if (lap != null && (lap[1] & (1L << box)) == 0) {
				lap[1] |= 1L << box;
				Fx.bar(player, "Skyway checkpoint " + City.LAP_ZONES.get(box).name()
						+ "  (" + Long.bitCount(lap[1]) + " / 3)", Fx.CYAN);
				LAST_BAR.put(player.getUUID(), now + 40);
			}
			return;
		}
		// Ignores zone 0 for 60 ticks after arming or finishing, so staying on the line across
		// several moves does not restart the lap.
		if (lap != null && now - lap[0] < 60) return;            // arming debounce
		// 0b1110 means checkpoint zones 1, 2 and 3 were all crossed (2 | 4 | 8 = 14); bit 0 is
		// never set. Crossing the line with a checkpoint missing falls to the else branch and
		// re-arms.
		if (lap != null && lap[1] == 0b1110) {                   // a complete lap: finish line
			long ticks = now - lap[0];
			PlayerProgress st = ProgressStore.player(player.getUUID());
			String key = lapKey(variant);
			String name = HoverBike.variantLabel(variant);
			// A missing record reads as Integer.MAX_VALUE, so the first finished lap is always a
			// record.
			int best = PlayerProgress.num(st.bike(), key, Integer.MAX_VALUE);
			boolean record = ticks < best;
			if (record) { st.bike().addProperty(key, ticks); ProgressStore.markDirty(); }
			Fx.title(player, name + " SKYWAY LAP " + String.format(Locale.ROOT, "%.1f", ticks / 20.0) + " s",
					record ? "New best " + name + " lap!"
							: "Best " + name + ": " + String.format(Locale.ROOT, "%.1f", best / 20.0) + " s",
					record ? Fx.OK : Fx.CYAN);
			// The SPARK message and the network push run only when grant returns true.
			if (st.grant("bike_spark")) {
				Fx.tag(player, "NEW BIKE", "SPARK unlocked: quick off the line, tight corners."
						+ " Choose it in M > BIKES, then call your bike.", Fx.OK);
				CyberNetwork.push(player);
			}
		} else {                                                 // start arming
			Fx.bar(player, "Skyway lap started: ride all the way round and cross this line again.", Fx.CYAN);
			LAST_BAR.put(player.getUUID(), now + 40);
		}
		// Both finishing and arming start a fresh lap from this tick, so laps can be chained
		// without leaving the skyway.
		LAP.put(player.getUUID(), new long[]{now, 0});
	}

	private static void finishPractice(ServerPlayer player, HoverBike bike, long now) {
		PlayerProgress st = ProgressStore.player(player.getUUID());
		// Without a stored start, the loop time comes out as 0 ticks.
		long start = PRACTICE_START.getOrDefault(player.getUUID(), now);
		long ticks = now - start;
		GATE.remove(player.getUUID());
		Guide.showGates(-1);
		st.bike().addProperty("owned", true);
		int best = PlayerProgress.num(st.bike(), "practiceBestTicks", Integer.MAX_VALUE);
		if (ticks < best) st.bike().addProperty("practiceBestTicks", ticks);
		ProgressStore.markDirty();
		// The same entity becomes the owned bike: practice is switched off and the saved colour
		// and shape are applied in place, with no respawn.
		bike.setPractice(false);
		// The chosen colour and shape take effect now that the bike is owned.
		bike.setVariant(chosenVariant(st));
		bike.setColour(chosenColour(st));
		Fx.done(player, player.blockPosition());
		// When grant returns true, the run gets the unlock title, the next hint and the wall_panel
		// module; otherwise it only reports the loop time.
		if (st.grant("bike_owned")) {
			Fx.title(player, "HOVER BIKE UNLOCKED",
					String.format(Locale.ROOT, "Loop in %.1f s. The bike is yours now.", ticks / 20.0), Fx.OK);
			Fx.tag(player, "NEXT", "Ride north to the MAKER HALL and step into your plot behind it.",
					Fx.CYAN);
			st.unlockModule("wall_panel");
			CyberNetwork.push(player);
		} else {
			Fx.bar(player, String.format(Locale.ROOT, "Loop finished in %.1f s.", ticks / 20.0), Fx.OK);
		}
	}
}
