/*
 * Works out each player's next objective from saved progress and places the city's hologram signs,
 * then keeps a few of them live. objective(progress) walks LADDER to the first unfinished step,
 * and step() turns that key into text and a target block. The two-argument objective() then swaps
 * in the next practice gate, or the desk inside the current mission building. register() defines
 * every hologram once, then hooks three server events: a tick handler that refreshes the street
 * sign, arcade board, city log and C02 door label every 10 ticks once ProgressStore is loaded, a
 * join handler that runs safeSpawn then welcome, and a respawn handler that runs safeSpawn.
 */
package studio.zalvotia.logic;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.ZalvoTia;
import studio.zalvotia.net.CyberNetwork;
import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/** Mission objectives, the city's hologram signs and the join greeting. */
public final class Guide {

	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private Guide() {
	}

	/** One objective: what to do and where to go. target() is the block the guide points at. */
	public record Objective(String step, String title, String detail, BlockPos target,
			String place, String key) {
		/**
		 * Keeps step, detail and key but replaces title, target and place, so the in-building
		 * overrides leave the top-bar step counter and the objective key unchanged.
		 */
		Objective at(String title, BlockPos pos, String place) {
			return new Objective(step, title, detail, pos, place, key);
		}
	}

	/** The objective ladder in story order. */
	public static final List<String> LADDER = List.of("C01", "C02", "BIKE", "PLOT", "C03", "C04",
			"C05", "C06", "C07", "C08", "C09", "C10", "C11", "C12", "FREE");

	/**
	 * The player's next objective: the first ladder step not yet done, or the free-build
	 * objective once every step is done.
	 */
	public static Objective objective(PlayerProgress progress) {
		// Returns on the first step not yet done; the step label is the 1-based index over the
		// ladder size, so an unfinished C01 gives "1/15" and an unfinished PLOT (index 3) gives
		// "4/15".
		for (int i = 0; i < LADDER.size(); i++) {
			String id = LADDER.get(i);
			// BIKE counts as done once a bike is owned, and PLOT once the plot_circuit flag is
			// held or C12 is complete, so a player who already finished C12 is not sent back to
			// PLOT. C11 is also counted done on worlds that CityState flags as missingC11Booth, so
			// the ladder skips straight to C12 there.
			boolean done = switch (id) {
				case "BIKE" -> progress.bikeOwned();
				case "PLOT" -> progress.has("plot_circuit") || progress.completed("C12");
				case "C11" -> progress.completed(id) || CityState.missingC11Booth();
				default -> progress.completed(id);
			};
			if (!done) {
				// FREE is itself on the ladder and goes through the default branch, so it reaches
				// step() here as "15/15" unless progress records FREE as completed. In that case
				// the call after the loop gives the same label and objective.
				return step(id, (i + 1) + "/" + LADDER.size(), progress);
			}
		}
		return step("FREE", LADDER.size() + "/" + LADDER.size(), progress);
	}

	/**
	 * s is the ready-made step label. Any key the switch does not name, FREE included, gets the
	 * free-build objective. Both note strings are empty when their CityState flag is false, so
	 * they add nothing to the detail on current worlds.
	 */
	private static Objective step(String key, String s, PlayerProgress progress) {
		// worlds made before the later desks existed say so in the detail
		String oldWorld = CityState.oldWorld() ? " This world was made with an older build: the C04 to C10 desks are missing."
				+ " Install the new world from the package to play them." : "";
		// oldWorld is appended to the C04 to C06 details and missingDesks to the C07 to C10 details;
		// C11 builds its own note inline.
		String missingDesks = CityState.missingC07Desks() ? " This world was made with an older build: the C07 to C10 desks are missing."
				+ " Install the new world from the package to play them." : "";
		return switch (key) {
			case "C01" -> new Objective(s, "Restart the street lights",
					"Walk up the street to THE LAB (right side, under the magenta light beam). "
							+ "In the Sequencing Room, put 3 steps in order and press RUN.",
					City.LAB.entrance(), "THE LAB", key);
			case "C02" -> new Objective(s, "Open the two-key door",
					"In The Lab's hall: choose the right LOGIC GATE, then TEST every key combination.",
					City.C02_TEST.pos(), "TWO-KEY DOOR", key);
			case "BIKE" -> new Objective(s, "Earn your hover bike",
					"Bike Garage (the BIKES sign, near the start, on the right as you walk up the "
							+ "street): press the BIKE TERMINAL and ride the 6-gate practice loop.",
					City.GARAGE_TERMINAL.pos(), "BIKE TERMINAL", key);
			// The plot objective targets City.PLOT_ENTRY directly, a position rather than a named
			// block's pos().
			case "PLOT" -> new Objective(s, "Wire a light in your plot",
					"MAKER HALL at the north end, then your plot behind it (cyan light beam). "
							+ "Place a Signal Lamp and a Lever Post, connect them with redstone, "
							+ "then BUILD > CHECK.", City.PLOT_ENTRY, "YOUR PLOT", key);
			case "C03" -> new Objective(s, "Choose the drone's route",
					"The Lab upstairs (stairs at the east end of the two-key hall): stand behind "
							+ "the C03 desk, set IF RAIN THEN / ELSE and test both weathers.",
					City.C03_LAUNCH.pos(), "C03 DESK", key);
			case "C04" -> new Objective(s, "Light the cinema lanterns",
					"NEON CINEMA on Circuit Avenue (west side): go west along Signal Street, then "
							+ "north. At the light desk behind the seats, set REPEAT and LANTERNS "
							+ "EACH TIME so one loop lights exactly 12, then RUN." + oldWorld,
					City.CINEMA.entrance(), "NEON CINEMA", key);
			case "C05" -> new Objective(s, "Charge the delivery robot",
					"ROBOT WORKS, the next building north of the cinema: in the Charging Bay, "
							+ "set the rule that opens the gate when the robot has 7 units, then "
							+ "test SLOW and FAST." + oldWorld, City.ROBOTS.entrance(), "ROBOT WORKS", key);
			case "C06" -> new Objective(s, "Fix the metro crossing",
					"METRO STATION on the east side of Circuit Avenue, north of Plaza West: at the "
							+ "crossing desk, make one use of the button change the light once, in "
							+ "all three tests." + oldWorld, City.METRO.entrance(), "METRO STATION", key);
			case "C07" -> new Objective(s, "Fix the Parcel Post door",
					"PARCEL POST in the Neon Exchange: from the Arrival Hall, go west along Exchange Lane. "
							+ "In the Sorting Hall, set INPUT, PROCESS and OUTPUT so the door opens for a "
							+ "courier and only for a courier, then TEST." + missingDesks, City.PARCEL_POST.entrance(), "PARCEL POST", key);
			case "C08" -> new Objective(s, "Debug the crossing lights",
					"TESTING YARD on Foundry Row, just east of AMPERE TOWER at the north end of the "
							+ "city: run the tests, read EXPECTED and OBSERVED, and fix lines until "
							+ "ORDER, SAFETY and TIME all pass." + missingDesks, City.TESTING_YARD.entrance(), "TESTING YARD", key);
			case "C09" -> new Objective(s, "Program the cargo lift",
					"LIFT WORKS on Foundry Row, west of AMPERE TOWER: set WHEN each arrow of the "
							+ "lift's state diagram fires, so every scene gives one safe trip." + missingDesks,
					City.LIFT_WORKS.entrance(), "LIFT WORKS", key);
			case "C10" -> new Objective(s, "Power the Garden Festival",
					"POWER HOUSE in the Power Gardens, by the stage: switch on loads that fit the "
							+ "12-unit supply, both musts and one show effect, then SWITCH ON." + missingDesks,
					City.POWER_HOUSE.entrance(), "POWER HOUSE", key);
			case "C11" -> new Objective(s, "Program the stage light show",
					"SHOW BOOTH at the back of the festival audience, east of the Power House: write the "
							+ "routine SHOW once, CALL it for both light towers, then RUN."
							+ (CityState.missingC11Booth()
							? " This world was made with an older build: the Show Booth is missing."
									+ " Install the new world from the package to play C11 (C12 works here)." : ""),
					City.SHOW_BOOTH.entrance(), "SHOW BOOTH", key);
			case "C12" -> new Objective(s, "Prove your own district",
					"YOUR PLOT behind the Maker Hall: build a button, a KEY GATE and lamps that "
							+ "light one after another. Copy the example at the plot entry, then "
							+ "press PROVE IT (or M > BUILD > PROVE).", City.C12_PROVE.pos(),
					"DISTRICT CONTROLLER", key);
			// The opening sentence depends on whether C11 is complete. The shard and discovery
			// totals are read from City.SHARDS and Discoveries.ALL each time, so they follow any
			// change to those lists.
			default -> new Objective(s, "Explore and build",
					(progress.completed("C11") ? "Every mission is done: AMPERE CITY is glowing again."
							: "Every mission in this world is done.") + " Now explore: find the "
							+ City.SHARDS.size() + " data shards (" + progress.shardCount() + " of "
							+ City.SHARDS.size() + " so far) and the " + Discoveries.ALL.size() + " discoveries. "
							+ "Ride the Skyway, take the AMPERE TOWER lift and keep building in your district.",
					City.PLOT_ENTRY, "YOUR PLOT", key);
		};
	}

	/**
	 * The objective for a player in the overworld: on the practice loop it points at the next
	 * gate, and inside the mission's building (or plot for C12) it points at the desk.
	 */
	public static Objective objective(PlayerProgress progress, ServerPlayer player) {
		// Starts from the ladder objective. A null player or one outside the overworld gets it
		// unchanged, since every override below uses overworld positions.
		Objective o = objective(progress);
		if (player == null || player.level().dimension() != Level.OVERWORLD) {
			return o;
		}
		// Only an index inside 0 to size-1 counts as an active practice loop, and it overrides
		// every mission key while keeping step and key. The target is the gate box centre at a
		// fixed y of 64.
		int gate = BikeService.gate(player.getUUID());
		if (gate >= 0 && gate < City.PRACTICE_GATES.size()) {
			City.Gate ga = City.PRACTICE_GATES.get(gate);
			Vec3 c = ga.box().center();
			return new Objective(o.step(), "Practice loop", "Ride through " + ga.label()
					+ " on the dark lanes.", BlockPos.containing(c.x, 64, c.z), ga.label(), o.key());
		}
		// Each branch only changes the objective when the player stands in that mission's
		// building. C02 and C03 keep the original target and only retitle it, and C12 checks the
		// player's feet against the plot instead of a building.
		City.Building here = City.buildingAt(player.position());
		return switch (o.key()) {
			case "C01" -> here == City.LAB ? o.at("GOAL: put the 3 steps in order, then RUN",
					City.C01_RUN.pos(), "STREET LIGHTS CONSOLE") : o;
			case "C02" -> here == City.LAB ? o.at("GOAL: the door opens only with BOTH keys",
					o.target(), "TWO-KEY CONSOLE") : o;
			case "C03" -> here == City.LAB ? o.at("GOAL: parcel dry and on time, rain or sun",
					o.target(), "ROUTE DESK") : o;
			case "C04" -> here == City.CINEMA ? o.at("GOAL: light exactly 12 lanterns",
					City.C04_RUN.pos(), "LIGHT DESK") : o;
			case "C05" -> here == City.ROBOTS ? o.at("GOAL: open the gate at charge 7",
					City.C05_START.pos(), "CHARGING DESK") : o;
			case "C06" -> here == City.METRO ? o.at("GOAL: one press = one light change",
					City.C06_TAP.pos(), "CROSSING DESK") : o;
			case "C07" -> here == City.PARCEL_POST ? o.at("GOAL: the door opens for a courier, and only for one",
					City.C07_TEST.pos(), "RELAY DESK") : o;
			case "C08" -> here == City.TESTING_YARD ? o.at("GOAL: pass ORDER, SAFETY and TIME",
					City.C08_RUN.pos(), "DEBUG DESK") : o;
			case "C09" -> here == City.LIFT_WORKS ? o.at("GOAL: one press = one safe trip",
					City.C09_TEST.pos(), "LIFT DESK") : o;
			case "C10" -> here == City.POWER_HOUSE ? o.at("GOAL: both musts and one show, at most 12 units",
					City.C10_SWITCH.pos(), "SWITCHBOARD") : o;
			case "C11" -> here == City.SHOW_BOOTH ? o.at("GOAL: one routine for both towers",
					City.C11_RUN.pos(), "LIGHTING DESK") : o;
			case "C12" -> City.inPlotFeet(player.getX(), player.getY(), player.getZ())
					? o.at("GOAL: an event, a condition and a sequence",
					City.C12_PROVE.pos(), "DISTRICT CONTROLLER") : o;
			default -> o;
		};
	}

	/**
	 * Defines every sign and registers the event handlers. It must run once at startup, because
	 * each call registers the tick, join and respawn handlers again. showGates and the tick
	 * handler only set holograms whose ids are defined here.
	 */
	public static void register() {
		// street boards: name and subtitle on both faces of each board
		for (City.Board b : City.STREET_BOARDS) {
			Component line1 = Fx.text(b.name(), b.colour());
			Component line2 = Fx.text(b.sub(), Fx.PALE);
			// Centre of the board's block span, counting the far block's edge: z0 = 10 and z1 = 13
			// give (10 + 13 + 1) / 2 = 12.0, the middle of blocks 10 to 13.
			double mid = (b.z0() + b.z1() + 1) / 2.0;
			double top = b.y0() + 0.8;
			double base = b.y0() + 0.12;
			// Each board gets four holograms, the name at top and the subtitle at base on both
			// faces. A board along x uses the south face (z0 + 1.04, yaw 0) and north face (z0 -
			// 0.04, yaw 180). Otherwise the east face (x0 + 1.04, yaw -90) and west face (x0 -
			// 0.04, yaw 90) are used. The 0.04 offset sits just outside the block faces.
			if (b.alongX()) {
				double mid2 = (b.x0() + b.x1() + 1) / 2.0;
				Holograms.defineFixed(b.id() + "_s", new Vec3(mid2, top, b.z0() + 1.04), 200, 0x00000000, 1.7f, 0f, line1);
				Holograms.defineFixed(b.id() + "_n", new Vec3(mid2, top, b.z0() - 0.04), 200, 0x00000000, 1.7f, 180f, line1);
				Holograms.defineFixed(b.id() + "_s2", new Vec3(mid2, base, b.z0() + 1.04), 170, 0x00000000, 1.1f, 0f, line2);
				Holograms.defineFixed(b.id() + "_n2", new Vec3(mid2, base, b.z0() - 0.04), 170, 0x00000000, 1.1f, 180f, line2);
			} else {
				Holograms.defineFixed(b.id() + "_e", new Vec3(b.x0() + 1.04, top, mid), 200, 0x00000000, 1.7f, -90f, line1);
				Holograms.defineFixed(b.id() + "_w", new Vec3(b.x0() - 0.04, top, mid), 200, 0x00000000, 1.7f, 90f, line1);
				Holograms.defineFixed(b.id() + "_e2", new Vec3(b.x0() + 1.04, base, mid), 170, 0x00000000, 1.1f, -90f, line2);
				Holograms.defineFixed(b.id() + "_w2", new Vec3(b.x0() - 0.04, base, mid), 170, 0x00000000, 1.1f, 90f, line2);
			}
		}
		// retire the older shop and door signs at their old positions
		for (Object[] d : new Object[][] {
				{"sign_market", -6.5, 71.3, -27.5}, {"sign_garage", 7.5, 70.6, -27.5},
				{"sign_archive", -6.5, 66.9, -59.5}, {"sign_lab", 7.5, 70.6, -55.5},
				{"door_cinema", -80.6, 68.3, -43.5}, {"door_robots", -80.6, 68.3, -74.5},
				{"door_metro", -63.4, 68.3, -108.5}, {"door_servers", -63.4, 68.3, -74.5},
				{"door_vault", -63.4, 68.3, -159.5}, {"door_homes", -80.6, 68.3, -122.5},
				{"door_studio", -80.6, 68.3, -157.5}, {"door_parcel", -38.5, 69.5, 0.6},
				{"door_hotel", 35.5, 69.5, 0.6}, {"door_lift", -47.5, 69.5, -208.4},
				{"door_gallery", -19.5, 69.5, -208.4}, {"door_testing", 29.5, 69.5, -208.4}}) {
			// Each row must be a String id followed by three doubles; any other type in a row
			// throws a ClassCastException on these casts.
			Holograms.retire((String) d[0], new Vec3((double) d[1], (double) d[2], (double) d[3]));
		}
		// city log board; the tick handler fills it in for the nearest player
		Holograms.defineFixed("repair_log", new Vec3(15.95, 65.3, 11.5), 220, 0xE0101720,
				0.9f, 90f, repairLog(null));
		label("sign_maker", 0.5, 71.0, -106.2, "MAKER HALL", Fx.MAGENTA, "your plot is behind it");
		Holograms.define("welcome", new Vec3(0.5, 66.4, 3.6), 280, 0x90101720, 1.0f,
				Fx.text("AMPERE CITY\n", Fx.CYAN).append(Fx.text(
						"Press M for your city menu.\nFirst stop: THE LAB. Walk straight up the street.", Fx.PALE)));
		Holograms.define("street_sign", new Vec3(6.0, 67.4, -12.5), 220, 0xA0101720, 0.7f,
				streetText());
		Holograms.define("guide_label", new Vec3(-9.5, 66.8, 10.5), 120, 0x90101720, 0.8f,
				Fx.text("CITY GUIDE\npress the pale button", Fx.CYAN));
		Holograms.define("garage_label", new Vec3(12.5, 66.8, -26.5), 140, 0x90101720, 0.8f,
				Fx.text("BIKE TERMINAL\npress to ride", Fx.CYAN));
		Holograms.define("build_label", new Vec3(0.5, 66.8, -112.5), 140, 0x90101720, 0.8f,
				Fx.text("BUILD TERMINAL\nsupplies + plot", Fx.MAGENTA));
		// one label per practice gate; showGates fills in only the next one
		for (City.Gate gate : City.PRACTICE_GATES) {
			Vec3 c = gate.box().center();
			// Each gate label starts with empty text, so no gate is labelled until showGates picks
			// one.
			Holograms.define("gate_" + gate.id(), new Vec3(c.x, 67.4, c.z), 100, 0x00000000, 2.2f, Fx.text("", Fx.AMBER));
		}
		// room signs; these rooms get a fixed sign at a set position and yaw
		Map<String, double[]> fixed = Map.of(
				"sorting_hall", new double[] {-46.5, 67.6, 25.55, 180},
				"test_workshop", new double[] {43.55, 67.6, -215.0, 90},
				"lift_control", new double[] {-36.45, 68.5, -222.5, 90},
				"control_hall", new double[] {120.55, 68.0, -160.5, -90},
				"booth_desk", new double[] {172.95, 67.8, -165.5, 90});
		for (City.Building b : City.BUILDINGS) {
			for (City.Room room : b.rooms()) {
				Vec3 c = room.bounds().center();
				// Rooms 9 or more blocks tall put the sign 6.5 above the floor. Lower rooms use
				// 4.2 above the floor, capped half a block under the top: y0 = 64 and y1 = 67 give
				// min(68.2, 66.5) = 66.5.
				double headHeight = room.bounds().y1() - room.bounds().y0();
				double headY = headHeight >= 9 ? room.bounds().y0() + 6.5
						: Math.min(room.bounds().y0() + 4.2, room.bounds().y1() - 0.5);
				// Three named districts get their own colour, and every other district, including
				// any new one, gets the last colour.
				int colour = b.district().equals("Dream Foundry") ? Fx.MAGENTA : b.district().equals("Logic Quarter") ? Fx.CYAN : b.district().equals("Power Gardens") ? Fx.OK : Fx.AMBER;
				Component text = Fx.text(room.name().toUpperCase(Locale.ROOT) + "\n", colour).append(Fx.text(room.purpose(), Fx.PALE));
				// Rooms listed in the fixed map get a fixed sign at the given position, with the
				// fourth value as yaw. Map.of rejects duplicate keys, so each room id may appear
				// once.
				double[] fx = fixed.get(room.id());
				if (fx != null) {
					Holograms.defineFixed("room_" + room.id(), new Vec3(fx[0], fx[1], fx[2]), 200, 0x90101720, 0.9f, (float) fx[3], text);
				} else {
					// a few rooms place their sign by hand; the rest float over the room's centre
					Vec3 at = room.id().equals("screen_hall") ? new Vec3(-98.5, 68.6, -23.5)
							: room.id().equals("metro_platform") ? new Vec3(-60.0, 67.3, -126.5)
							: room.id().equals("arcade_hall") ? new Vec3(-59.0, 68.4, -20.5)
							: new Vec3(c.x, headY, c.z);
					Holograms.define("room_" + room.id(), at, 200, 0x90101720, 1.05f, text);
				}
			}
		}
		Holograms.define("demo_circuit", new Vec3(-6.5, 66.2, -126.5), 160, 0xA0101720, 0.8f,
				Fx.text("EXAMPLE CIRCUIT\n", Fx.CYAN).append(Fx.text(
						"LEVER > WIRE > LAMP\nBuild one in your plot (objective 4).", Fx.PALE)));
		// C02 door status: read live from the loaded door block
		Holograms.define("c02_door", new Vec3(28.5, 67.3, -68.4), 120, 0xA0101720, 0.9f,
				Fx.text("DOOR SHUT", Fx.AMBER));
		sign("post_signal", -8.5, 67.6, -40, "CIRCUIT AVENUE", Fx.CYAN, "Signal Street: arcade, cafe, rooftop parkour");
		sign("post_garden", 8.5, 67.6, -40, "POWER GARDENS", Fx.OK, "Garden Way: lake, greenhouse, Skyway ramp");
		sign("post_tower", 17.5, 67.6, -90, "AMPERE TOWER", Fx.MAGENTA, "Foundry Promenade, east of your plot");
		sign("post_plaza_west", -14.5, 67.6, -88.5, "CIRCUIT AVENUE", Fx.CYAN, "Plaza West: straight on");
		sign("tower_door", 0.5, 69.8, -207.4, "AMPERE TOWER", Fx.MAGENTA, "Lift to the observation deck inside");
		sign("sky_ramp_west", -66.5, 66.8, 12.5, "SKYWAY", Fx.CYAN, "Ramp up: a hover-bike loop round the whole city");
		sign("sky_ramp_east", 167.5, 66.8, -38.5, "SKYWAY", Fx.CYAN, "Ramp up: a hover-bike loop round the whole city");
		sign("sky_start", 36.5, 80.2, 50.5, "SKYWAY START / FINISH", Fx.OK, "Ride a full lap: your time goes on the arcade board");
		sign("avenue_gate_s", -71.5, 75.6, -30.5, "CIRCUIT AVENUE", Fx.CYAN, "Logic Quarter");
		sign("avenue_gate_n", -71.5, 75.6, -150.5, "CIRCUIT AVENUE", Fx.CYAN, "AMPERE TOWER: keep going north");
		sign("gardens_entry", 50.5, 67.6, -48.5, "POWER GARDENS", Fx.OK, "Neon park: follow the paths");
		sign("lake_bridge", 120.5, 66.6, -94.5, "LAKE BRIDGE", Fx.CYAN, "Look down: the lake is lit from below");
		sign("solar_field", 168.5, 67.6, 2.5, "SOLAR FIELD", Fx.AMBER, "decoration: panels that would charge the city");
		sign("wind_turbines", 178.5, 67.6, -150.5, "WIND TURBINES", Fx.AMBER, "decoration: they do not turn");
		sign("stage", 156.5, 72.6, -188.5, "STAGE", Fx.MAGENTA, "Garden Festival stage");
		Holograms.defineFixed("door_booth", new Vec3(158.95, 69.15, -167.0), 240, 0xA0101720,
				1.1f, 90f, Fx.text("SHOW BOOTH\n", Fx.MAGENTA).append(
						Fx.text("Mission C11 inside: Package a Function", Fx.PALE)));
		// each bike pad's sign floats just above the pad
		for (City.Pad pad : City.BIKE_PADS) {
			// The id is built from the pad name in lower case with spaces turned to underscores,
			// so "North Pad" becomes pad_north_pad. Two pad names that map to the same id end up
			// defining the same hologram id.
			Holograms.define("pad_" + pad.name().toLowerCase(Locale.ROOT).replace(' ', '_'),
					new Vec3(pad.pos().getX() + 0.5, 65.6, pad.pos().getZ() + 0.5),
					140, 0x90101720, 0.8f,
					Fx.text("BIKE PAD\n", Fx.CYAN).append(Fx.text("your called bike waits here", Fx.PALE)));
		}
		sign("door_power", 150.6, 69.5, -159.5, "POWER HOUSE", Fx.OK, "Mission C10 inside: Garden Budget");
		sign("door_water", 101.5, 69.5, -50.4, "WATER WORKS", Fx.CYAN, "Pumps and a water-cleaning lab");
		sign("door_depot", 65.5, 68.7, -52.4, "SERVICE DEPOT", Fx.AMBER, "The garden robots' garage");
		sign("door_solar", 130.5, 69.5, -35.6, "SOLAR PAVILION", Fx.AMBER, "Sunlight to electricity, roof terrace");
		// rooftop parkour start and finish
		sign("parkour_start", -106.5, 67.6, 26.5, "ROOFTOP PARKOUR", Fx.MAGENTA, "Stairs up, then jump the neon pads. Falls are safe here.");
		sign("parkour_finish", -96.5, 87.8, -102.5, "PARKOUR FINISH", Fx.OK, "You crossed the rooftops!");
		// observation deck: one compass sign per side
		sign("deck_south", 0.5, 143.2,  -210.6, "SOUTH", Fx.AMBER, "Neon Exchange, Arrival Hall, The Lab");
		sign("deck_west",  -8.4, 143.2, -218.5, "WEST",  Fx.CYAN, "Circuit Avenue, arcade, cafe, rooftop parkour");
		sign("deck_east",   8.4, 143.2, -218.5, "EAST",  Fx.OK, "Power Gardens, lake, greenhouse");
		sign("deck_north",  0.5, 143.2, -226.4, "NORTH", Fx.MAGENTA, "Foundry Row below: Lift Works, Exhibition Hall, Testing Yard");
		// arcade board; the tick handler fills in the scores
		Holograms.defineFixed("arcade_board", new Vec3(-50.5, 68.3, -32.85), 220, 0xE0101720, 1.6f, 0f,
				Fx.text("HIGH SCORES", Fx.MAGENTA));

		// Everything in this handler runs on the server's tick, after each tick ends.
		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Runs on every 10th server tick only, which sets the refresh rate of these boards.
			if (server.getTickCount() % 10 != 0) {
				return;
			}
			// Nothing is refreshed until progress has loaded, since ProgressStore.player and the
			// street-light state are read below.
			if (!ProgressStore.loaded()) {
				return;
			}
			// Rebuilt on each pass so the sign flips to ON as soon as the street lights are
			// restored.
			Holograms.set("street_sign", streetText());
			// arcade board: scores of the player nearest to it
			List<ServerPlayer> players = server.getPlayerList().getPlayers();
			// With no players online, the arcade board and city log keep whatever text they last
			// had.
			if (!players.isEmpty()) {
				// The first player is the starting guess and is replaced only by someone strictly
				// closer, so on a tie the earlier player in the list wins.
				ServerPlayer nearArcade = players.get(0);
				for (ServerPlayer other : players) {
					if (other.distanceToSqr(-50.5, 73.0, -29.5) < nearArcade.distanceToSqr(-50.5, 73.0, -29.5)) {
						nearArcade = other;
					}
				}
				PlayerProgress progress = ProgressStore.player(nearArcade.getUUID());
				// -1 is the default for a missing value and shows "not ridden yet". Otherwise
				// ticks are divided by 20, so 1234 ticks shows "61.7 seconds"; Locale.ROOT keeps
				// the decimal point a dot.
				int practiceBest = PlayerProgress.num(progress.bike(), "practiceBestTicks", -1);
				int skywayBest = PlayerProgress.num(progress.bike(), "skywayBestTicks", -1);
				Holograms.set("arcade_board", Fx.text("HIGH SCORES\n", Fx.MAGENTA).append(Fx.text(
						"Best Skyway lap: " + (skywayBest < 0 ? "not ridden yet" : String.format(
								Locale.ROOT, "%.1f seconds", skywayBest / 20.0))
						+ "\nPractice loop: " + (practiceBest < 0 ? "not ridden yet" : String.format(
								Locale.ROOT, "%.1f seconds", practiceBest / 20.0))
						+ "\nData shards: " + progress.shardCount() + " / " + City.SHARDS.size(),
						Fx.PALE)));
				// city log: the player nearest to it
				ServerPlayer nearLog = players.get(0);
				for (ServerPlayer other : players) {
					if (other.distanceToSqr(15.0, 66, 11.5) < nearLog.distanceToSqr(15.0, 66, 11.5)) {
						nearLog = other;
					}
				}
				Holograms.set("repair_log", repairLog(ProgressStore.player(nearLog.getUUID())));
			}
			// Only reads the door when its chunk is already loaded. The instanceof check guards
			// getValue, which throws for a block state without the OPEN property.
			if (server.overworld().isLoaded(City.C02_DOOR)) {
				BlockState door = server.overworld().getBlockState(City.C02_DOOR);
				boolean open = door.getBlock() instanceof DoorBlock && door.getValue(DoorBlock.OPEN);
				Holograms.set("c02_door", open
						? Fx.text("DOOR OPEN", Fx.OK) : Fx.text("DOOR SHUT", Fx.AMBER));
			}
		});

		// safeSpawn and welcome are queued together as one server task, in that order, so the
		// greeting follows any move back to the spawn.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			ServerPlayer player = handler.player;
			server.execute(() -> {
				safeSpawn(player);
				welcome(player);
			});
		});
		// a respawned player is checked too
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, player, alive) -> safeSpawn(player));
	}

	/** A player below y 0 in the overworld is moved back to the Arrival Hall spawn. */
	static void safeSpawn(ServerPlayer player) {
		// !(y >= 0.0) is true for negative y and also for NaN. The level is compared by identity
		// with the server's overworld. The empty set asks for absolute coordinates, with SPAWN_YAW
		// and pitch 0.
		ServerLevel level = player.level();
		double y = player.getY();
		if (level == level.getServer().overworld() && !(y >= 0.0)) {
			player.teleportTo(level, City.SPAWN.x, City.SPAWN.y, City.SPAWN.z,
					Set.of(), City.SPAWN_YAW, 0F, false);
			ZalvoTia.LOG.info("AMPERE CITY: {} was at y {}, moved to the Arrival Hall spawn",
					player.getName().getString(), Math.round(y));
		}
	}

	/** City log: missions done and the latest story line. */
	static Component repairLog(PlayerProgress progress) {
		// Null progress gives zero missions done and an empty latest line, which produces the
		// premise text used when the log is first defined.
		int fixed = progress == null ? 0 : Story.fixed(progress);
		String latest = progress == null ? "" : Story.latest(progress);
		MutableComponent c = Fx.text("CITY LOG\n", Fx.CYAN).append(Fx.text(
				fixed + " of " + Missions.ALL.size() + " missions done\n",
				fixed == Missions.ALL.size() ? Fx.OK : Fx.AMBER));
		// Once every mission in Missions.ALL is done, the closing line replaces the latest story
		// line, and the count colour switches too.
		if (fixed == Missions.ALL.size()) {
			return c.append(Fx.text(Story.ENDING, Fx.OK));
		}
		// With no story line yet, the premise is shown; otherwise the latest key is turned into
		// its line by Story.line.
		return c.append(Fx.text(latest.isEmpty()
				? Story.PREMISE
				: "Latest: " + Story.line(latest), Fx.PALE));
	}

	/**
	 * sign and label build the same two-line text and differ only in the numbers they pass to
	 * Holograms.define.
	 */
	private static void sign(String id, double x, double y, double z, String title, int colour, String line) {
		Holograms.define(id, new Vec3(x, y, z), 240, 0xA0101720, 1.4f, Fx.text(title + "\n", colour).append(Fx.text(line, Fx.PALE)));
	}

	private static void label(String id, double x, double y, double z, String title, int colour, String line) {
		Holograms.define(id, new Vec3(x, y, z), 400, 0xA0101720, 1.8f, Fx.text(title + "\n", colour).append(Fx.text(line, Fx.PALE)));
	}

	/** Street sign: until the lights are on it tells the player where to restart them. */
	private static Component streetText() {
		// Because && short-circuits, CityState.streetLights is not read before progress has
		// loaded, and the OFF text shows until both are true.
		return ProgressStore.loaded() && CityState.streetLights()
				? Fx.text("STREET LIGHTS: ON\n", Fx.OK).append(Fx.text("You restored them.\nThe top bar shows your next stop.", Fx.PALE))
				: Fx.text("STREET LIGHTS: OFF\n", Fx.WARN).append(Fx.text("Restart them in THE LAB (C01):\n50 blocks ahead, right side, magenta beam", Fx.PALE));
	}

	/** Highlights the next practice gate and labels only that one. */
	public static void showGates(int next) {
		// Every gate label is rewritten on each call: only index next gets "NEXT" and its label,
		// and the rest are cleared. An index outside the gate list clears them all; next = 2
		// labels the third gate.
		GateArch.show(next);
		for (int i = 0; i < City.PRACTICE_GATES.size(); i++) {
			City.Gate gate = City.PRACTICE_GATES.get(i);
			Holograms.set("gate_" + gate.id(),
					i == next ? Fx.text("NEXT\n" + gate.label(), Fx.AMBER) : Fx.text("", Fx.AMBER));
		}
	}

	/** Join greeting: save warning, unlocked rewards, version, story and current objective. */
	static void welcome(ServerPlayer player) {
		// The warning comes first so it leads the greeting whenever the progress file could not be
		// read.
		if (ProgressStore.readOnly()) {
			Fx.tag(player, "SAVE WARNING", "Your AMPERE CITY progress file could not be read ("
					+ ProgressStore.loadNote() + "). A copy was kept; progress will NOT be"
					+ " saved in this session.", Fx.WARN);
		}
		PlayerProgress progress = ProgressStore.player(player.getUUID());
		// The result of granting "welcomed" is used as the first-join flag, which decides whether
		// the title card is shown.
		boolean isNew = progress.grant("welcomed");
		// Each reward message depends on unlockModule returning true. The threshold is checked
		// first, so no unlock is tried below 10 shards, 20 shards, 8 discoveries or an unfinished
		// C02.
		if (progress.shardCount() >= 10 && progress.unlockModule("shard_pedestal")) {
			Fx.tag(player, "REWARD", "You have 10 or more data shards: the Shard Pedestal plot"
					+ " module is unlocked (BUILD tab).", Fx.MAGENTA);
		}
		if (progress.shardCount() >= 20 && progress.unlockModule("neon_tree")) {
			Fx.tag(player, "REWARD",
					"You have 20 or more data shards: the Neon Tree plot module is unlocked"
							+ " (BUILD tab).", Fx.MAGENTA);
		}
		if (progress.discoveryCount() >= 8 && progress.unlockModule("info_kiosk")) {
			Fx.tag(player, "REWARD",
					"You have 8 or more discoveries: the Info Kiosk plot module is unlocked"
							+ " (BUILD tab).", Fx.MAGENTA);
		}
		if (progress.completed("C02") && progress.unlockModule("key_gate")) {
			Fx.tag(player, "REWARD", "You finished Two Keys: the Key Gate plot module (an AND"
					+ " gate with a key lever) is unlocked (BUILD tab).", Fx.MAGENTA);
		}
		Fx.say(player, "AMPERE CITY  |  fan-made for Minecraft: Java Edition  |  version " + ZalvoTia.VERSION, Fx.CYAN);
		// Uses the location-free objective, so the greeting names the ladder step even if the
		// player joins inside a mission building.
		Objective obj = objective(progress);
		if (isNew) {
			Fx.title(player, "AMPERE CITY", "I build space. Build yours.", Fx.CYAN);
		}
		// the story premise, shown once
		if (progress.grant("story_premise")) {
			Fx.tag(player, "STORY", Story.PREMISE, Fx.MAGENTA);
		}
		// The objective line is sent on every join, new or returning.
		Fx.tag(player, "OBJECTIVE " + obj.step(), obj.title() + ". The top-left bar shows where "
				+ obj.place() + " is. Press M for the city menu.", Fx.PALE);
	}

	/** The City Guide desk: current objective plus the mission list. */
	public static void desk(ServerPlayer player) {
		// Sends the objective with its full detail, then one line listing every mission with its
		// state name in lower case. The trailing separator is trimmed before sending, and the city
		// menu is opened last with 0.
		PlayerProgress progress = ProgressStore.player(player.getUUID());
		Objective obj = objective(progress);
		Fx.tag(player, "CITY GUIDE", "Objective " + obj.step() + ": " + obj.title() + ". " + obj.detail(), Fx.CYAN);
		StringBuilder line = new StringBuilder();
		for (Missions.Mission m : Missions.ALL) {
			line.append(m.id()).append(' ').append(m.title()).append(": ")
					.append(Missions.state(progress, m).name().toLowerCase()).append(".  ");
		}
		Fx.tag(player, "MISSIONS", line.toString().trim(), Fx.PALE);
		Fx.tag(player, "SAFE RETURN", "Lost? Press M > CITY > RETURN TO ARRIVAL HALL at any time.", Fx.PALE);
		CyberNetwork.open(player, 0);
	}
}
