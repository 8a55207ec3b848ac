/*
 * Holds the fixed layout of the city as static data: building and room boxes, street areas, bike
 * pads, mission stations and the block lists that mission code changes, plus lookups that map a
 * position back to a district, building, room, station or shard. Java runs the static initialisers
 * once, top to bottom, so the Box helpers and records come first. The station registry fills as
 * each station constant is created, and the closing static block derives most block lists from
 * fixed loops and from PLOT. Every exposed list is unmodifiable. The lookups scan them linearly
 * and return the first match or null.
 */
package studio.zalvotia.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.logic.Fx;

/**
 * The map of the city: buildings, rooms, streets, bike pads, mission stations
 * and the fixed block positions the missions use.
 *
 * <h2>Coordinate conventions</h2>
 * <ul>
 *   <li>Minecraft convention: x grows east, z grows south, y is height.</li>
 *   <li>Ground floors sit at <b>y = 64</b>; street surfaces are at y = 63.</li>
 *   <li>All bounds are inclusive block coordinates ({@link Box}).</li>
 * </ul>
 */
public final class City {

    /**
     * Every member is static, so the private constructor stops anyone creating an instance.
     */
    private City() {}

    /** Inclusive block-coordinate box; {@link #of} sorts the corners into min..max. */
    public record Box(int x0, int y0, int z0, int x1, int y1, int z1) {
        /**
         * Callers may give the corners in any order. The factory takes the per-axis minimum and
         * maximum so the record always holds x0 <= x1, y0 <= y1 and z0 <= z1, and every contains
         * test below depends on that.
         */
        public static Box of(int x0, int y0, int z0, int x1, int y1, int z1) {
            // Example: Box.of(16, 74, 22, -16, 63, 0) yields Box(-16, 63, 0, 16, 74, 22), the
            // Arrival Hall envelope. The raw record constructor skips this sort, and reversed
            // corners then make every contains call return false.
            return new Box(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                    Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1));
        }

        /**
         * Block test: takes the block's integer coordinates and hands them to the inclusive
         * integer overload, so a block on the max edge counts as inside.
         */
        public boolean contains(BlockPos pos) {
            return contains(pos.getX(), pos.getY(), pos.getZ());
        }

        public boolean contains(int x, int y, int z) {
            // Both ends are inclusive on all three axes. For the Arrival Hall box, block x = 16 is
            // inside and x = 17 is outside.
            return x >= x0 && x <= x1 && y >= y0 && y <= y1 && z >= z0 && z <= z1;
        }

        /** Position test for entity coordinates (x >= max edge + 1 is outside). */
        public boolean contains(Vec3 p) {
            // Entity coordinates are continuous, and a block spans from its coordinate up to, but
            // not including, the next one. The max edge is therefore widened by one and tested
            // with <. With x0 = -16 and x1 = 16, x = 16.9 is inside and x = 17.0 is outside. The
            // low edge stays >=, so x = -16.0 is inside.
            return p.x >= x0 && p.x < x1 + 1 && p.y >= y0 && p.y < y1 + 1
                    && p.z >= z0 && p.z < z1 + 1;
        }

        /**
         * Same half-open rule as the Vec3 test, but height is ignored. This lets the flat street
         * boxes at y = 63, such as ROAD, AVENUE and GARDENS, test positions at any height.
         */
        public boolean containsXZ(double x, double z) {
            return x >= x0 && x < x1 + 1 && z >= z0 && z < z1 + 1;
        }

        /**
         * Block count along x, counting both edges: the Arrival Hall box -16..16 is 33 wide.
         */
        public int width() { return x1 - x0 + 1; }

        /**
         * Block count along z, e.g. 0..22 gives 23. center() uses the same +1, so -16..16 centres
         * on x = 0.5, the middle of the 33-block span from -16 to 17.
         */
        public int depth() { return z1 - z0 + 1; }

        /** Geometric centre of the box. */
        public Vec3 center() { return new Vec3((x0 + x1 + 1) / 2.0, (y0 + y1 + 1) / 2.0, (z0 + z1 + 1) / 2.0); }
    }

    /** One room inside a building. Rooms may overlap horizontally at different heights. */
    public record Room(String id, String name, String purpose, Box bounds) {
    }

    /** One building: its envelope, entrance, number of floors and rooms. */
    public record Building(String id, String name, String district, Box bounds,
            BlockPos entrance, int floors, List<Room> rooms) {
    }

    /** One city fixture the missions interact with. */
    public record Station(String id, String label, BlockPos pos, String owner) {
    }

    /** A rectangular practice gate. id "p1".."p6"; the last one is the finish line. */
    public record Gate(String id, String label, Box box) {
    }

    /** Content version of the map. */
    public static final int CONTENT_VERSION = 7;

    /** City grid size in blocks. */
    public static final int G = 64;

    /** Observation deck height. */
    public static final int DECK_Y = 140;

    // =========================================================================
    // THE NEON EXCHANGE
    // =========================================================================

    /** <b>Arrival Hall</b> - the lounge where new players spawn, and the guide desk. */
    public static final Building ARRIVAL = new Building(
            "arrival_hall", "Arrival Hall", "Neon Exchange",
            Box.of(-16, 63, 0, 16, 74, 22),
            new BlockPos(0, 64, 0), 1,
            List.of(
                    new Room("arrival_lounge", "Arrival Lounge",
                            "Start here: seating, the city view and your first objective",
                            Box.of(-5, 64, 1, 15, 73, 21)),
                    new Room("orientation_desk", "Orientation Desk",
                            "City guide station, map table and safe-return point",
                            Box.of(-15, 64, 1, -6, 70, 21))
            ));

    /** <b>Night Market</b> - food stalls and a storeroom with the City Lights Ledger. */
    public static final Building MARKET = new Building(
            "night_market", "Night Market", "Neon Exchange",
            Box.of(-32, 63, -40, -10, 76, -14),
            new BlockPos(-10, 64, -28), 1,
            List.of(
                    new Room("market_hall", "Market Hall",
                            "Food stalls and spare parts for hover bikes",
                            Box.of(-31, 64, -39, -11, 70, -21)),
                    new Room("market_storeroom", "Market Storeroom",
                            "Crates, cold storage and the City Lights Ledger",
                            Box.of(-31, 64, -20, -11, 69, -15))
            ));

    /** <b>Bike Garage</b> - two hover-bike bays with the bike terminal, and a repair workshop. */
    public static final Building GARAGE = new Building(
            "bike_garage", "Bike Garage", "Neon Exchange",
            Box.of(10, 63, -40, 32, 76, -14),
            new BlockPos(10, 64, -19), 1,
            List.of(
                    new Room("garage_bays", "Garage Bays",
                            "Two hover-bike bays, the practice start and the bike terminal",
                            Box.of(11, 64, -39, 21, 71, -15)),
                    new Room("repair_workshop", "Repair Workshop",
                            "Benches, parts racks and a thruster test stand",
                            Box.of(23, 64, -39, 31, 70, -15))
            ));

    // =========================================================================
    // THE LOGIC QUARTER
    // =========================================================================

    /** <b>Public Archive</b> - reading hall below, terminal gallery with the sky-bridge door above. */
    public static final Building ARCHIVE = new Building(
            "public_archive", "Public Archive", "Logic Quarter",
            Box.of(-34, 63, -80, -10, 96, -48),
            new BlockPos(-10, 64, -61), 2,
            List.of(
                    new Room("reading_hall", "Reading Hall",
                            "Shelves, reading tables and public terminals",
                            Box.of(-33, 64, -79, -11, 70, -49)),
                    new Room("terminal_gallery", "Terminal Gallery",
                            "Upper gallery of screens and the sky-bridge door to The Lab",
                            Box.of(-33, 72, -79, -11, 78, -49))
            ));

    /**
     * <b>The Lab</b> - C01 sequencing room, the C02 signal workshop behind a
     * two-key door, and the C03 drone desk on the upper floor.
     */
    public static final Building LAB = new Building(
            "the_lab", "The Lab", "Logic Quarter",
            Box.of(10, 63, -84, 36, 96, -48),
            new BlockPos(10, 64, -55), 2,
            List.of(
                    new Room("sequencing_room", "Sequencing Room",
                            "C01 console: order three steps to restart the street lights",
                            Box.of(11, 64, -63, 29, 70, -49)),
                    new Room("signal_workshop", "Signal Workshop",
                            "Behind the two-key door (C02): signal benches and lamp parts",
                            Box.of(11, 64, -83, 35, 70, -70)),
                    new Room("branching_lab", "Branching Lab",
                            "C03 drone desk: choose the drone's route with IF / ELSE",
                            Box.of(11, 72, -83, 29, 78, -49))
            ));

    // =========================================================================
    // THE DREAM FOUNDRY
    // =========================================================================

    /** <b>Maker Hall</b> - the module library with the build terminal and the gate to your plot. */
    public static final Building MAKER = new Building(
            "maker_hall", "Maker Hall", "Dream Foundry",
            Box.of(-16, 63, -124, 16, 80, -108),
            new BlockPos(0, 64, -108), 1,
            List.of(
                    new Room("module_library", "Module Library",
                            "Module displays, the build terminal and the gate to your plot",
                            Box.of(-15, 64, -123, 15, 74, -109))
            ));

    // =========================================================================
    // THE LOGIC QUARTER - west
    // =========================================================================

    /** <b>Neon Arcade</b> - game cabinets, a dance floor and the high-score board. */
    public static final Building ARCADE = new Building(
            "neon_arcade", "Neon Arcade", "Logic Quarter",
            Box.of(-62, 63, -34, -38, 78, -6),
            new BlockPos(-62, 64, -20), 1,
            List.of(
                    new Room("arcade_hall", "Arcade Hall",
                            "Glowing game cabinets, a dance floor and the high-score board",
                            Box.of(-61, 64, -33, -39, 70, -7))
            ));

    /** <b>Pixel Cafe</b> - snacks and neon booths, with a window on Circuit Avenue. */
    public static final Building PIXEL_CAFE = new Building(
            "pixel_cafe", "Pixel Cafe", "Logic Quarter",
            Box.of(-110, 63, -12, -82, 76, 12),
            new BlockPos(-82, 64, 0), 1,
            List.of(
                    new Room("cafe_hall", "Pixel Cafe",
                            "Snacks, neon booths and a big window on Circuit Avenue",
                            Box.of(-109, 64, -11, -83, 69, 11))
            ));

    /** <b>Greenhouse Dome</b> - plants under grow lights, a pond and a path. */
    public static final Building GREENHOUSE = new Building(
            "greenhouse", "Greenhouse Dome", "Power Gardens",
            Box.of(72, 63, -178, 98, 78, -152),
            new BlockPos(72, 64, -165), 1,
            List.of(
                    new Room("greenhouse_dome", "Greenhouse",
                            "Plants under grow lights, a pond and a path to explore",
                            Box.of(75, 64, -175, 95, 74, -155))
            ));

    /** <b>AMPERE TOWER</b> - the lobby with the lift, and the observation deck at y=140. */
    public static final Building VOLT_TOWER = new Building(
            "volt_tower", "AMPERE TOWER", "Dream Foundry",
            Box.of(-9, 63, -227, 9, 200, -209),
            new BlockPos(0, 64, -209), 2,
            List.of(
                    new Room("tower_lobby", "Tower Lobby",
                            "The lift to the observation deck, screens and seats",
                            Box.of(-8, 64, -226, 8, 72, -210)),
                    new Room("observation_deck", "Observation Deck",
                            "A sky deck 76 blocks above the street: find every district",
                            Box.of(-8, 140, -226, 8, 144, -210))));

    // =========================================================================
    // THE LOGIC QUARTER - along Circuit Avenue
    // =========================================================================

    /** <b>City Servers</b> - server hall, cooling room and network control upstairs. */
    public static final Building SERVERS = new Building(
            "city_servers", "City Servers", "Logic Quarter",
            Box.of(-62, 63, -84, -38, 87, -52),
            new BlockPos(-62, 64, -75), 2,
            List.of(
                    new Room("server_hall", "Server Hall",
                            "Rows of server racks with cold and hot aisles: the city's screens get their data here",
                            Box.of(-61, 64, -83, -50, 69, -53)),
                    new Room("cooling_room", "Cooling Room",
                            "Pipes, fans and water tanks that carry the racks' heat away",
                            Box.of(-48, 64, -83, -39, 69, -53)),
                    new Room("network_control", "Network Control",
                            "Monitoring desks and the status wall (stairs at the back of the Server Hall)",
                            Box.of(-61, 71, -83, -50, 76, -53))
            ));

    /** <b>Metro Station</b> - hosts <b>Mission C06: Quiet Crossing</b> in the concourse. */
    public static final Building METRO = new Building(
            "metro_station", "Metro Station", "Logic Quarter",
            Box.of(-62, 63, -130, -38, 83, -104),
            new BlockPos(-62, 64, -109), 2,
            List.of(
                    new Room("metro_concourse", "Metro Concourse",
                            "Ticket gates, the line map and the C06 crossing desk",
                            Box.of(-61, 64, -112, -39, 69, -105)),
                    new Room("metro_platform", "Metro Platform",
                            "A parked metro carriage and the level crossing over the rails",
                            Box.of(-61, 64, -129, -39, 69, -113)),
                    new Room("signal_room", "Signal Room",
                            "The signal box: a glass floor over the crossing (stairs on the platform)",
                            Box.of(-61, 71, -129, -45, 76, -113))
            ));

    /** <b>Data Vault</b> - vault lobby, the memory vault behind a round door, and the key office. */
    public static final Building VAULT = new Building(
            "data_vault", "Data Vault", "Logic Quarter",
            Box.of(-62, 63, -170, -38, 91, -138),
            new BlockPos(-62, 64, -160), 2,
            List.of(
                    new Room("vault_lobby", "Vault Lobby",
                            "Security desk and display cases of old storage devices",
                            Box.of(-61, 64, -169, -50, 69, -139)),
                    new Room("memory_vault", "Memory Vault",
                            "Behind the round door: shelves of glowing memory crystals",
                            Box.of(-48, 64, -169, -39, 69, -139)),
                    new Room("key_office", "Key Office",
                            "The key cabinet and the vault keeper's desk (stairs in the lobby)",
                            Box.of(-61, 71, -169, -50, 76, -139))
            ));

    /**
     * <b>Neon Cinema</b> - hosts <b>Mission C04: Lantern Loop</b> in the Screen
     * Hall, where a loop lights the twelve lanterns.
     */
    public static final Building CINEMA = new Building(
            "neon_cinema", "Neon Cinema", "Logic Quarter",
            Box.of(-110, 63, -52, -82, 79, -20),
            new BlockPos(-82, 64, -44), 2,
            List.of(
                    new Room("cinema_lobby", "Cinema Lobby",
                            "Snack counter, ticket booth and film posters",
                            Box.of(-94, 64, -51, -83, 69, -21)),
                    new Room("screen_hall", "Screen Hall",
                            "C04 light desk: light the 12 lanterns with a loop and the film starts",
                            Box.of(-109, 64, -51, -96, 75, -21)),
                    new Room("projection_booth", "Projection Booth",
                            "The projector and its film reels (stairs in the lobby)",
                            Box.of(-94, 71, -36, -83, 76, -21))
            ));

    /**
     * <b>Robot Works</b> - hosts <b>Mission C05: Charge Counter</b> in the
     * charging bay, beside the showroom and the workshop above.
     */
    public static final Building ROBOTS = new Building(
            "robot_works", "Robot Works", "Logic Quarter",
            Box.of(-110, 63, -90, -82, 82, -60),
            new BlockPos(-82, 64, -75), 2,
            List.of(
                    new Room("robot_showroom", "Robot Showroom",
                            "Robots on display and the service counter",
                            Box.of(-94, 64, -89, -83, 69, -61)),
                    new Room("charging_bay", "Charging Bay",
                            "C05 charging desk: open the gate when the robot has enough charge",
                            Box.of(-109, 64, -89, -96, 69, -61)),
                    new Room("robot_workshop", "Robot Workshop",
                            "Benches, parts racks and half-built robots (stairs in the showroom)",
                            Box.of(-94, 71, -89, -83, 76, -61))
            ));

    /** <b>Neon Homes</b> - a mailbox lobby and, upstairs, a sample flat to visit. */
    public static final Building HOMES = new Building(
            "neon_homes", "Neon Homes", "Logic Quarter",
            Box.of(-110, 63, -140, -82, 105, -106),
            new BlockPos(-82, 64, -123), 2,
            List.of(
                    new Room("homes_lobby", "Homes Lobby",
                            "Mailboxes, the lift doors and a place to wait",
                            Box.of(-94, 64, -139, -83, 69, -107)),
                    new Room("flat_living", "Sample Flat: Living Room",
                            "Sofa, kitchen corner and the smart-home panel (stairs in the lobby)",
                            Box.of(-94, 71, -122, -83, 76, -107)),
                    new Room("flat_bedroom", "Sample Flat: Bedroom",
                            "Bed, desk and wardrobe",
                            Box.of(-94, 71, -139, -83, 76, -124))
            ));

    /** <b>Neon Studio</b> - a music studio: control room, live room and green room. */
    public static final Building STUDIO = new Building(
            "neon_studio", "Neon Studio", "Logic Quarter",
            Box.of(-110, 63, -180, -82, 85, -148),
            new BlockPos(-82, 64, -158), 2,
            List.of(
                    new Room("control_room", "Control Room",
                            "The mixing desk and speakers, with a window into the live room",
                            Box.of(-94, 64, -179, -83, 69, -149)),
                    new Room("live_room", "Live Room",
                            "Instruments, a drum riser and foam walls that soak up echoes",
                            Box.of(-109, 64, -179, -96, 69, -149)),
                    new Room("green_room", "Green Room",
                            "Sofas and snacks for the band (stairs in the control room)",
                            Box.of(-94, 71, -179, -83, 76, -149))
            ));

    // =========================================================================
    // THE NEON EXCHANGE - along Exchange Lane
    // =========================================================================

    /** <b>Parcel Post</b> - hosts <b>Mission C07: Signal Relay</b> in the sorting hall. */
    public static final Building PARCEL_POST = new Building(
            "parcel_post", "Parcel Post", "Neon Exchange",
            Box.of(-54, 63, 2, -24, 75, 26),
            new BlockPos(-39, 64, 2), 1,
            List.of(
                    new Room("post_counter", "Post Counter",
                            "Send and collect parcels here",
                            Box.of(-53, 64, 3, -25, 69, 12)),
                    new Room("sorting_hall", "Sorting Hall",
                            "Mission desk: open the door for the delivery robot",
                            Box.of(-53, 64, 14, -36, 69, 25)),
                    new Room("courier_bay", "Courier Bay",
                            "Parcel lockers and delivery drones",
                            Box.of(-34, 64, 14, -25, 69, 25))));

    /** <b>Neon Hotel</b> - lobby and breakfast room below, a sample suite upstairs. */
    public static final Building HOTEL = new Building(
            "neon_hotel", "Neon Hotel", "Neon Exchange",
            Box.of(24, 63, 2, 46, 120, 26),
            new BlockPos(35, 64, 2), 2,
            List.of(
                    new Room("hotel_lobby", "Hotel Lobby",
                            "Check in here (stairs up to a hotel room)",
                            Box.of(25, 64, 3, 45, 69, 14)),
                    new Room("hotel_breakfast", "Breakfast Room",
                            "Breakfast for the hotel guests",
                            Box.of(25, 64, 16, 45, 69, 25)),
                    new Room("hotel_suite", "Sample Suite",
                            "A hotel room with a city view",
                            Box.of(25, 71, 3, 45, 76, 14))));

    // =========================================================================
    // THE DREAM FOUNDRY - Foundry Row
    // =========================================================================

    /** <b>Lift Works</b> - hosts <b>Mission C09: Lift Controller</b> in the lift control room. */
    public static final Building LIFT_WORKS = new Building(
            "lift_works", "Lift Works", "Dream Foundry",
            Box.of(-60, 63, -232, -36, 96, -210),
            new BlockPos(-48, 64, -210), 2,
            List.of(
                    new Room("lift_showroom", "Lift Showroom",
                            "Lifts on show (stairs up to the cargo loft)",
                            Box.of(-59, 64, -219, -37, 69, -211)),
                    new Room("lift_control", "Lift Control Room",
                            "Mission desk: teach the cargo lift when to move",
                            Box.of(-59, 64, -231, -37, 69, -221)),
                    new Room("cargo_loft", "Cargo Loft",
                            "Where the cargo lift brings the crates",
                            Box.of(-59, 71, -231, -37, 76, -221))));

    /** <b>Exhibition Hall</b> - gallery foyer, main gallery and the inventors' corner upstairs. */
    public static final Building EXHIBITION = new Building(
            "exhibition_hall", "Exhibition Hall", "Dream Foundry",
            Box.of(-32, 63, -232, -14, 84, -210),
            new BlockPos(-20, 64, -210), 2,
            List.of(
                    new Room("gallery_foyer", "Gallery Foyer",
                            "Tickets, a shop and a model of the city",
                            Box.of(-31, 64, -219, -15, 69, -211)),
                    new Room("gallery_main", "Main Gallery",
                            "New inventions: hover bikes, robots and machines",
                            Box.of(-31, 64, -231, -15, 75, -221)),
                    new Room("inventors_corner", "Inventors' Corner",
                            "Benches with gadgets still being built",
                            Box.of(-31, 71, -219, -15, 76, -211))));

    /** <b>Testing Yard</b> - hosts <b>Mission C08: Find the Fault</b> in the test workshop. */
    public static final Building TESTING_YARD = new Building(
            "testing_yard", "Testing Yard", "Dream Foundry",
            Box.of(14, 63, -232, 44, 80, -210),
            new BlockPos(29, 64, -210), 2,
            List.of(
                    new Room("test_workshop", "Test Workshop",
                            "Mission desk: fix the traffic-light program",
                            Box.of(15, 64, -219, 43, 69, -211)),
                    new Room("test_track", "Test Track",
                            "A test road with real traffic lights",
                            Box.of(15, 64, -231, 43, 69, -221)),
                    new Room("parts_store", "Parts Store",
                            "Spare parts for the test road",
                            Box.of(15, 71, -219, 43, 76, -211))));

    // =========================================================================
    // POWER GARDENS
    // =========================================================================

    /** <b>Power House</b> - the C10 mission desk, a battery room and a relay hall. */
    public static final Building POWER_HOUSE = new Building(
            "power_house", "Power House", "Power Gardens",
            Box.of(119, 63, -166, 149, 82, -144),
            new BlockPos(149, 64, -160), 1,
            List.of(
                    new Room("control_hall", "Control Hall",
                            "Mission desk: power the festival stage",
                            Box.of(120, 64, -165, 148, 69, -156)),
                    new Room("battery_room", "Battery Room",
                            "Batteries that store energy for the city (a model)",
                            Box.of(120, 64, -154, 133, 69, -145)),
                    new Room("relay_hall", "Relay Hall",
                            "Cables and the big safety switch",
                            Box.of(135, 64, -154, 148, 69, -145))));

    /** <b>Water Works</b> - a pump hall and a water lab with the filter. */
    public static final Building WATER_WORKS = new Building(
            "water_works", "Water Works", "Power Gardens",
            Box.of(88, 63, -72, 114, 92, -52),
            new BlockPos(101, 64, -52), 1,
            List.of(
                    new Room("pump_hall", "Pump Hall",
                            "Pumps that move lake water to the gardens",
                            Box.of(89, 64, -71, 105, 69, -53)),
                    new Room("water_lab", "Water Lab",
                            "A filter that cleans water, layer by layer",
                            Box.of(107, 64, -71, 113, 69, -53))));

    /** <b>Service Depot</b> - an office and a garage for the garden robots. */
    public static final Building DEPOT = new Building(
            "service_depot", "Service Depot", "Power Gardens",
            Box.of(52, 63, -86, 78, 74, -54),
            new BlockPos(65, 64, -54), 1,
            List.of(
                    new Room("depot_office", "Depot Office",
                            "Where the garden robots get their jobs",
                            Box.of(53, 64, -62, 77, 69, -55)),
                    new Room("depot_garage", "Depot Garage",
                            "Garden robots park and charge here",
                            Box.of(53, 64, -85, 77, 69, -64))));

    /** <b>Solar Pavilion</b> - the solar hall and a roof terrace with the sun tracker. */
    public static final Building SOLAR = new Building(
            "solar_pavilion", "Solar Pavilion", "Power Gardens",
            Box.of(118, 63, -34, 142, 80, -12),
            new BlockPos(130, 64, -34), 2,
            List.of(
                    new Room("solar_hall", "Solar Hall",
                            "How sunlight becomes electricity (stairs to the roof)",
                            Box.of(119, 64, -33, 141, 69, -13)),
                    new Room("roof_terrace", "Roof Terrace",
                            "Solar panels and a sun tracker",
                            Box.of(119, 71, -33, 141, 75, -13))));

    /** <b>Show Booth</b> - the lighting desk for the stage (the C11 stations). */
    public static final Building SHOW_BOOTH = new Building(
            "show_booth", "Show Booth", "Power Gardens",
            Box.of(159, 63, -171, 173, 74, -163),
            new BlockPos(159, 64, -167), 1,
            List.of(
                    new Room("booth_desk", "Lighting Desk",
                            "Mission desk: program the light show for the stage",
                            Box.of(160, 64, -170, 172, 69, -164))));

    /** Every building. */
    public static final List<Building> BUILDINGS = List.of(
            ARRIVAL, MARKET, GARAGE, ARCHIVE, LAB, MAKER, ARCADE, PIXEL_CAFE, GREENHOUSE,
            VOLT_TOWER, SERVERS, METRO, VAULT, CINEMA, ROBOTS, HOMES, STUDIO,
            PARCEL_POST, HOTEL, LIFT_WORKS, EXHIBITION, TESTING_YARD,
            POWER_HOUSE, WATER_WORKS, DEPOT, SOLAR, SHOW_BOOTH);

    /** Rooms that span two storeys. */
    public static final Set<String> DOUBLE_HEIGHT_ROOMS = Set.of("screen_hall", "gallery_main");

    // =========================================================================
    // STREETS (surface y = 63)
    // =========================================================================

    public static final Box ROAD = Box.of(-4, 63, -82, 4, 63, -2);
    /**
     * The ring's south edge is z = -82, the same row as ROAD's north edge. inPracticeArea ORs the
     * two boxes, so together they form one continuous area from z -2 to -106.
     */
    public static final Box RING_OUTER = Box.of(-12, 63, -106, 12, 63, -82); // town ring
    /**
     * Lies wholly inside RING_OUTER (x -6..6 within -12..12, z -100..-88 within -106..-82).
     * inPracticeArea tests RING_OUTER alone, so points over the island also count as practice
     * area.
     */
    public static final Box ISLAND = Box.of(-6, 63, -100, 6, 63, -88);      // island inside the ring

    /** The sky bridge between the Public Archive's gallery and The Lab. */
    public static final Box SKY_BRIDGE = Box.of(-9, 72, -65, 9, 75, -63);

    // ---- THE SKYWAY ----------------------------------------------------------
    /** The whole play area. */
    public static final Box CITY_LIMITS = Box.of(-140, -64, -250, 215, 220, 60);
    /** Skyway deck height. */
    public static final int SKY_Y = 76;
    /** Skyway lines: west and east x, south and north z. */
    public static final int SKY_W = -130, SKY_E = 203, SKY_S = 50, SKY_N = -240;
    /** Circuit Avenue. */
    public static final Box AVENUE = Box.of(-81, 63, -206, -63, 63, 20);

    /** Bounds of the build area. */
    public static final int BUILD_X0 = -272, BUILD_X1 = 335, BUILD_Z0 = -320, BUILD_Z1 = 143;

    /** Road, ring and bike-garage practice area for hover bikes. */
    public static boolean inPracticeArea(double x, double z) {
        // Four areas are ORed together. The first two are the road and the ring. The third is a
        // pair of short strips at x 5 up to 10, linking the road's edge at x 4 to the garage at
        // the rows of the two bike pads (z -19 and z -35). The fourth is the garage floor x 10 up
        // to 22, z -39 up to -14, which includes the entrance column x 10. Example: (7.5, -19.5)
        // falls in the first strip, while (7.5, -25) is in none and returns false.
        return ROAD.containsXZ(x, z) || RING_OUTER.containsXZ(x, z)
                || ((x >= 5 && x < 10) && (z >= -21 && z < -16 || z >= -37 && z < -32))
                || (x >= 10 && x < 22 && z >= -39 && z < -14);
    }

    /** A named bike pad with its facing yaw. */
    public record Pad(String name, BlockPos pos, float yaw) {
    }

    /** Bike pads around the city. */
    public static final List<Pad> BIKE_PADS = List.of(
            new Pad("Bike Garage", new BlockPos(16, 63, -19), 90f),
            new Pad("Circuit Avenue", new BlockPos(-72, 63, 4), 180f),
            new Pad("Garden Way", new BlockPos(60, 63, -44), 270f),
            new Pad("Tower Boulevard", new BlockPos(-30, 63, -203), 270f),
            new Pad("Garden Way east", new BlockPos(150, 63, -44), 270f),
            new Pad("Tower Boulevard east", new BlockPos(150, 63, -203), 270f));

    /** Bike call range in blocks. */
    public static final int BIKE_CALL_RANGE = 160;

    /** Bike parking radius in blocks. */
    public static final int BIKE_PARK_RADIUS = 200;

    /**
     * A flat box over the Power Gardens district. districtAt tests it with containsXZ, so any
     * point with x in 48 up to 191 and z in -200 up to 31 reports Power Gardens at any height,
     * unless the Skyway or Circuit Avenue test matched first.
     */
    public static final Box GARDENS = Box.of(48, 63, -200, 190, 63, 30);

    // =========================================================================
    // DISTRICT LOOKUP
    // =========================================================================

    /** Name of the district or street at a position. */
    public static String districtAt(double x, double y, double z) {
        // The Skyway is modelled as four straight lines, x = SKY_W, x = SKY_E, z = SKY_S and z =
        // SKY_N, each widened into an 18-block band. A point matches when it is at or above SKY_Y
        // and within 9 blocks of any line, with no limit along the line. Example: (-125, 80, -50)
        // is 5 blocks from SKY_W and matches; the same point at y = 70 does not.
        boolean skyway = y >= SKY_Y && (Math.abs(x - SKY_W) <= 9 || Math.abs(x - SKY_E) <= 9
                || Math.abs(z - SKY_S) <= 9 || Math.abs(z - SKY_N) <= 9);
        if (skyway) return "The Skyway";
        // The tests run in a fixed order and the first match wins, so each later band only sees
        // points the earlier ones rejected. Circuit Avenue is the AVENUE strip plus everything
        // west of x = -62 with z strictly between -207 and 21, which takes in the building rows
        // beyond the avenue. Example: the Circuit Avenue pad at (-72, 63, 4) lies in AVENUE and
        // returns here.
        if (AVENUE.containsXZ(x, z) || (x < -62 && z > -207 && z < 21)) return "Circuit Avenue";
        // Placed before the Foundry and Boulevard bands, so Gardens points never reach them.
        if (GARDENS.containsXZ(x, z)) return "Power Gardens";
        // A narrow north-south strip x 27..35 from z -85 to just above -199. A point such as (30,
        // 64, -150) lands here because x < 48 keeps it out of the Gardens box.
        if (x >= 27 && x <= 35 && z <= -85 && z > -199) return "Foundry Promenade";
        // A full-width band z -208..-199 with no x limit, so it catches everything the tests above
        // left. The pad at (150, 63, -203) reaches it because z -203 is north of the Gardens box
        // edge at z -200.
        if (z <= -199 && z >= -208) return "Tower Boulevard";
        // Covers z from -236 up to, but not including, -208, between x -62 and 46. The band above
        // has already claimed z = -208 itself.
        if (z < -208 && z >= -236 && x >= -62 && x <= 46) return "Foundry Row";
        // A thin east-west band z -5..1 across x -62..61.
        if (z >= -5 && z <= 1 && x >= -62 && x <= 61) return "Exchange Lane";
        // The band z -47.5..-40.5 is split at x = 0. Negative x gives Signal Street and x >= 0
        // gives Garden Way, so (0, 64, -44) is Garden Way. East of x = 48 the Gardens test has
        // already answered.
        if (z <= -40.5 && z >= -47.5) return x < 0 ? "Signal Street" : "Garden Way";
        // Fallback for every position no band claims, indoors included; the method never returns
        // null.
        return "Neon Exchange street";
    }

    /** The player's build plot and the point where it is entered. */
    public static final Box PLOT = Box.of(-24, 64, -178, 23, 100, -131);
    /**
     * The plot is 48 by 48 blocks (x -24..23, z -178..-131) and runs from y 64 to 100. PLOT_ENTRY
     * is one block inside its south edge z = -131. Its x = 0 lines up with the opening the static
     * block leaves in the south edge markers at x -1..1.
     */
    public static final BlockPos PLOT_ENTRY = new BlockPos(0, 64, -132);

    // =========================================================================
    // SPAWNS & BIKE PADS
    // =========================================================================

    /** Spawn point in the Arrival Lounge. */
    public static final Vec3 SPAWN = new Vec3(0.5, 64, 8.5);
    /**
     * SPAWN is the centre of block (0, 64, 8), inside the Arrival Lounge box. Yaw 180 faces north,
     * toward negative z, under Minecraft's convention.
     */
    public static final float SPAWN_YAW = 180f;

    /** Bike pads in the Bike Garage. */
    public static final BlockPos BIKE_PAD_1 = new BlockPos(16, 63, -19);
    /**
     * BIKE_PAD_1 repeats the Bike Garage entry of BIKE_PADS at z -19, and BIKE_PAD_2 is the second
     * bay 16 blocks north at z -35. Both lie in the strips and garage floor that inPracticeArea
     * accepts.
     */
    public static final BlockPos BIKE_PAD_2 = new BlockPos(16, 63, -35);

    // =========================================================================
    // STATIONS
    // =========================================================================

    public static final Map<String, Station> STATIONS = new LinkedHashMap<>();

    /** Creates a station and registers it in {@link #STATIONS}. */
    private static Station st(String id, String label, int x, int y, int z, String owner) {
        // Called from static field initialisers, so STATIONS must be declared above the first
        // station constant. Java runs static initialisers in textual order, and a map declared
        // lower down would still be null here.
        Station s = new Station(id, label, new BlockPos(x, y, z), owner);
        // put replaces any earlier entry with the same id but keeps that key's original place in
        // iteration order. A replaced Station constant would then no longer be reachable through
        // STATIONS or stationAt. The ids shown are all distinct.
        STATIONS.put(id, s);
        // Returns the same instance it registered, so the constant and the map entry are one
        // object. Identity comparisons against a constant such as C01_RUN therefore hold for what
        // stationAt returns.
        return s;
    }

    // C01: the sequencing console in the Sequencing Room
    public static final Station C01_RESET = st("c01_reset", "RESET", 26, 65, -50, "C01");
    /**
     * The C01 console runs along z = -50 at y 65, one block above the Sequencing Room floor. RESET
     * is at x 26, and each following station is two blocks further west, down to RUN at x 18.
     */
    public static final Station C01_STEP1 = st("c01_step1", "STEP 1", 24, 65, -50, "C01");
    public static final Station C01_STEP2 = st("c01_step2", "STEP 2", 22, 65, -50, "C01");
    public static final Station C01_STEP3 = st("c01_step3", "STEP 3", 20, 65, -50, "C01");
    public static final Station C01_RUN = st("c01_run", "RUN", 18, 65, -50, "C01");

    // C02: the two-key desk
    public static final Station C02_KEY_A = st("c02_key_a", "KEY A", 19, 65, -67, "C02");
    /**
     * The C02 desk sits on z -67, which lies between the Sequencing Room (z -63..-49) and the
     * Signal Workshop (z -83..-70). buildingAt finds The Lab there, but roomAt finds no room.
     */
    public static final Station C02_KEY_B = st("c02_key_b", "KEY B", 21, 65, -67, "C02");
    public static final Station C02_GATE = st("c02_gate", "GATE", 23, 65, -67, "C02");
    public static final Station C02_TEST = st("c02_test", "TEST", 25, 65, -67, "C02");
    /** The two-key door to the Signal Workshop. */
    public static final BlockPos C02_DOOR = new BlockPos(28, 64, -69);

    // C03: the drone desk in the Branching Lab
    public static final Station C03_THEN = st("c03_then", "IF RAIN", 13, 73, -52, "C03");
    /**
     * The C03 stations stand at y 73, one above the Branching Lab floor at 72, two blocks apart
     * from x 13 to 19 along z -52. The first id is c03_then while its label reads IF RAIN.
     */
    public static final Station C03_ELSE = st("c03_else", "ELSE", 15, 73, -52, "C03");
    public static final Station C03_WEATHER = st("c03_weather", "WEATHER TEST", 17, 73, -52, "C03");
    public static final Station C03_LAUNCH = st("c03_launch", "LAUNCH", 19, 73, -52, "C03");

    /** City guide desk in the Orientation Desk room. */
    public static final Station GUIDE = st("guide_desk", "CITY GUIDE", -10, 65, 10, "GUIDE");

    /** Bike terminal in the Garage Bays. */
    public static final Station GARAGE_TERMINAL = st("garage_terminal", "BIKE TERMINAL", 12, 65, -27, "BIKE");

    /** Build terminal in the Module Library. */
    public static final Station BUILD_TERMINAL = st("build_terminal", "BUILD TERMINAL", 0, 65, -113, "BUILD");

    // ---- Optional side interactions -----------------------------------------
    public static final Station D1 = st("d1_signal_trace", "SERVICE PANEL", -22, 65, -45, "D1");
    /**
     * Side stations carry their own owner tags D1..D16 instead of a mission code. D2 at y 81 is
     * above The Lab's upper rooms, which stop at y 78, but inside its envelope, which reaches y
     * 96. buildingAt therefore finds The Lab while roomAt returns null.
     */
    public static final Station D2 = st("d2_rooftop", "ROOFTOP VIEWER", 30, 81, -79, "D2");
    /**
     * Lies in the Market Storeroom box (x -31..-11, y 64..69, z -20..-15).
     */
    public static final Station D3 = st("d3_ledger", "CITY LIGHTS LEDGER", -28, 65, -17, "D3");

    // ---- The observation deck (y=140) ----------------------------------------
    /** Lift up to the deck, in the Tower Lobby. */
    public static final Station LIFT_UP = st("lift_up", "LIFT UP", 0, 65, -217, "LIFT");
    /** The lift back down, on the deck. */
    public static final Station LIFT_DOWN = st("lift_down", "LIFT DOWN", 0, 141, -217, "LIFT");
    /**
     * DECK_ARRIVAL is at deck height 140 (DECK_Y) and 3.5 blocks south of the lift stations' row z
     * -217. LIFT_DOWN stands one block higher, at y 141, on the deck.
     */
    public static final Vec3 DECK_ARRIVAL = new Vec3(0.5, DECK_Y, -213.5);
    /**
     * Lands 4.5 blocks south of LIFT_UP. Both arrival points fall inside their room boxes: x -8..8
     * and z -226..-210, with y 64..72 for the lobby and y 140..144 for the deck.
     */
    public static final Vec3 LOBBY_ARRIVAL = new Vec3(0.5, 64, -212.5);

    // ---- Mission C04: Lantern Loop (Neon Cinema - Screen Hall) ----------------
    public static final Station C04_EACH = st("c04_each", "LANTERNS EACH TIME", -105, 65, -30, "C04");
    /**
     * The C04 stations run west to east along z -30 at x -105..-99, inside the Screen Hall box x
     * -109..-96.
     */
    public static final Station C04_REPEAT = st("c04_repeat", "REPEAT", -103, 65, -30, "C04");
    public static final Station C04_RUN = st("c04_run", "RUN", -101, 65, -30, "C04");
    public static final Station C04_STOP = st("c04_stop", "STOP", -99, 65, -30, "C04");

    // ---- Mission C05: Charge Counter (Robot Works - Charging Bay) --------------
    public static final Station C05_RULE = st("c05_rule", "RULE", -107, 65, -79, "C05");
    /**
     * The C05 stations run along z -79 at x -107..-99, inside the Charging Bay (x -109..-96, z
     * -89..-61).
     */
    public static final Station C05_LESS = st("c05_less", "NUMBER -", -105, 65, -79, "C05");
    public static final Station C05_MORE = st("c05_more", "NUMBER +", -103, 65, -79, "C05");
    public static final Station C05_FAST = st("c05_fast", "FAST CHARGER", -101, 65, -79, "C05");
    public static final Station C05_START = st("c05_start", "START", -99, 65, -79, "C05");

    // ---- Mission C06: Quiet Crossing (Metro Station) ---------------------------
    public static final Station C06_LISTEN = st("c06_listen", "LISTEN", -57, 65, -111, "C06");
    /**
     * The C06 stations run along z -111 at x -57..-49, inside the Metro Concourse (z -112..-105).
     */
    public static final Station C06_COOLDOWN = st("c06_cooldown", "COOLDOWN", -55, 65, -111, "C06");
    public static final Station C06_TAP = st("c06_tap", "TEST: 1 PRESS", -53, 65, -111, "C06");
    public static final Station C06_TAPS = st("c06_taps", "TEST: 3 QUICK TAPS", -51, 65, -111, "C06");
    public static final Station C06_HOLD = st("c06_hold", "TEST: HOLD 4 s", -49, 65, -111, "C06");

    // ---- Optional side interactions in the Logic Quarter -----------------------
    public static final Station D4 = st("d4_status_wall", "STATUS WALL", -56, 72, -80, "D4");      // City Servers
    /**
     * Each side station here sits inside a room of the building in its trailing note. The ones at
     * y 72 stand one block above an upper-floor slab at y 71: Network Control, Projection Booth,
     * Sample Flat living room and Signal Room.
     */
    public static final Station D5 = st("d5_memory", "MEMORY CRYSTALS", -44, 65, -160, "D5");      // Data Vault
    public static final Station D6 = st("d6_projector", "PROJECTOR", -87, 72, -27, "D6");          // Neon Cinema
    public static final Station D7 = st("d7_smart_home", "SMART-HOME PANEL", -85, 72, -119, "D7"); // Neon Homes
    public static final Station D8 = st("d8_mixing_desk", "MIXING DESK", -91, 65, -165, "D8");     // Neon Studio
    public static final Station D9 = st("d9_robot_sensors", "ROBOT SENSORS", -88, 65, -84, "D9");  // Robot Works
    public static final Station D10 = st("d10_signal_box", "SIGNAL BOX", -56, 72, -125, "D10");    // Metro Station

    // ---- Mission C07: Signal Relay (Parcel Post - Sorting Hall) ----------------
    public static final Station C07_INPUT = st("c07_input", "INPUT", -44, 65, 16, "C07");
    /**
     * C07 runs north-south instead of east-west: x -44 at z 16, 18, 20 and 22, inside the Sorting
     * Hall (x -53..-36, z 14..25).
     */
    public static final Station C07_PROCESS = st("c07_process", "PROCESS", -44, 65, 18, "C07");
    public static final Station C07_OUTPUT = st("c07_output", "OUTPUT", -44, 65, 20, "C07");
    public static final Station C07_TEST = st("c07_test", "TEST", -44, 65, 22, "C07");

    // ---- Mission C08: Find the Fault (Testing Yard - Test Workshop) ------------
    public static final Station C08_LINE = st("c08_line", "LINE", 24, 65, -215, "C08");
    /**
     * The C08 stations sit at x 24, 26 and 28, with UNDO ALL at x 32 after a four-block step, on z
     * -215 in the Test Workshop.
     */
    public static final Station C08_CHANGE = st("c08_change", "CHANGE", 26, 65, -215, "C08");
    public static final Station C08_RUN = st("c08_run", "RUN TESTS", 28, 65, -215, "C08");
    public static final Station C08_UNDO = st("c08_undo", "UNDO ALL", 32, 65, -215, "C08");

    // ---- Mission C09: Lift Controller (Lift Works - Lift Control Room) ---------
    public static final Station C09_WHEN1 = st("c09_when1", "WHEN 1", -54, 65, -223, "C09");
    /**
     * Six C09 stations two apart from x -54 to -44 on z -223, inside the Lift Control Room (z
     * -231..-221).
     */
    public static final Station C09_WHEN2 = st("c09_when2", "WHEN 2", -52, 65, -223, "C09");
    public static final Station C09_WHEN3 = st("c09_when3", "WHEN 3", -50, 65, -223, "C09");
    public static final Station C09_WHEN4 = st("c09_when4", "WHEN 4", -48, 65, -223, "C09");
    public static final Station C09_TEST = st("c09_test", "TEST", -46, 65, -223, "C09");
    public static final Station C09_STOP = st("c09_stop", "STOP", -44, 65, -223, "C09");

    // ---- Mission C10 (Power House - Control Hall) ------------------------------
    public static final Station C10_SCREENS = st("c10_screens", "STAGE SCREENS", 126, 65, -160, "C10");
    /**
     * The C10 stations run two apart from x 126 to 138 on z -160, inside the Control Hall (x
     * 120..148, z -165..-156).
     */
    public static final Station C10_SOUND = st("c10_sound", "STAGE SOUND", 128, 65, -160, "C10");
    public static final Station C10_FOUNTAIN = st("c10_fountain", "FOUNTAIN", 130, 65, -160, "C10");
    public static final Station C10_LIGHTS = st("c10_lights", "FESTIVAL LIGHTS", 132, 65, -160, "C10");
    public static final Station C10_LASER = st("c10_laser", "LASER BEAMS", 134, 65, -160, "C10");
    public static final Station C10_SWITCH = st("c10_switch", "SWITCH ON", 136, 65, -160, "C10");
    /**
     * ALL OFF and SWITCH ON are not in C10_LEVERS, which lists only the five effect stations, in x
     * order 126..134.
     */
    public static final Station C10_ALL_OFF = st("c10_all_off", "ALL OFF", 138, 65, -160, "C10");
    /** The five effect levers. */
    public static final List<Station> C10_LEVERS =
            List.of(C10_SCREENS, C10_SOUND, C10_FOUNTAIN, C10_LIGHTS, C10_LASER);

    // ---- Optional side interactions across the city ----------------------------
    public static final Station D11 = st("d11_barcodes", "PARCEL BARCODES", -27, 65, 24, "D11");   // Parcel Post
    /**
     * D11 is in the Courier Bay, D12 the Hotel Lobby, D13 the Main Gallery, D14 the Depot Garage
     * and D15 the Water Lab. D16 is at y 72 on the Roof Terrace, whose box runs y 71..75.
     */
    public static final Station D12 = st("d12_key_card", "KEY CARD READER", 29, 65, 9, "D12");     // Neon Hotel
    public static final Station D13 = st("d13_prototypes", "PROTOTYPE WALL", -17, 65, -229, "D13"); // Exhibition Hall
    public static final Station D14 = st("d14_mower", "ROBOT MOWER", 75, 65, -82, "D14");         // Service Depot
    public static final Station D15 = st("d15_filter", "WATER FILTER", 111, 65, -66, "D15");      // Power Gardens water works
    public static final Station D16 = st("d16_sun_tracker", "SUN TRACKER", 139, 72, -16, "D16"); // Solar Pavilion roof

    // ---- Mission C11 (Power Gardens - Show Booth) ------------------------------
    public static final Station C11_STEP1 = st("c11_step1", "STEP 1", 161, 65, -168, "C11");
    /**
     * The C11 stations run two apart from x 161 to 171 on z -168, inside the Lighting Desk box (x
     * 160..172, z -170..-164). C11_STEPS below holds only the three step stations.
     */
    public static final Station C11_STEP2 = st("c11_step2", "STEP 2", 163, 65, -168, "C11");
    public static final Station C11_STEP3 = st("c11_step3", "STEP 3", 165, 65, -168, "C11");
    public static final Station C11_CALL_A = st("c11_call_a", "CALL A", 167, 65, -168, "C11");
    public static final Station C11_CALL_B = st("c11_call_b", "CALL B", 169, 65, -168, "C11");
    public static final Station C11_RUN = st("c11_run", "RUN", 171, 65, -168, "C11");
    /** The three step stations. */
    public static final List<Station> C11_STEPS = List.of(C11_STEP1, C11_STEP2, C11_STEP3);

    // ---- Mission C12 -----------------------------------------------------------
    public static final Station C12_PROVE = st("c12_prove", "PROVE IT", 9, 65, -127, "C12");
    /**
     * Both C12 stations sit at z -127, four blocks south of the plot's edge at z -131 and outside
     * the Maker Hall envelope, so buildingAt and roomAt both return null there.
     */
    public static final Station C12_STOP = st("c12_stop", "STOP", 11, 65, -127, "C12");

    // ---- C12X: the example stations ---------------------------------------------
    public static final Station C12X_BUTTON = st("c12x_button", "EXAMPLE BUTTON", 14, 65, -129, "C12X");
    /**
     * This is the only station at y 64 rather than 65. stationAt needs an exact BlockPos match, so
     * a lookup at (20, 65, -129) finds nothing.
     */
    public static final Station C12X_KEY = st("c12x_key", "EXAMPLE KEY", 20, 64, -129, "C12X");

    // =========================================================================
    // STRUCTURE CONTRACTS - fixed blocks and positions used by the missions
    // =========================================================================

    // ---- C04: twelve lanterns above the screen on the Screen Hall's north wall
    public static final List<BlockPos> C04_LANTERNS;
    /**
     * A one-block-thick box in the wall plane z -51, x -107..-98, y 66..72. The twelve lanterns
     * from the static block run x -108..-97 at y 74: one column wider on each side and two rows
     * above the box's top.
     */
    public static final Box C04_SCREEN = Box.of(-107, 66, -51, -98, 72, -51);

    // ---- C05: ten charge cells and the exit gate
    public static final List<BlockPos> C05_CELLS;
    /**
     * The cells and the gate are filled in the static block. The dock and out points below stand
     * on the gate's centre column x -103, at block centre -102.5. The dock is at z -85.5, between
     * the cells' row z -89 and the gate's row z -82. The out point is at z -80.5, just south of
     * the gate block, which spans z -82 to -81.
     */
    public static final List<BlockPos> C05_GATE;
    /** Robot dock position. */
    public static final Vec3 C05_DOCK = new Vec3(-102.5, 64, -85.5);
    /** Robot position just past the gate. */
    public static final Vec3 C05_OUT = new Vec3(-102.5, 64, -80.5);

    // ---- C06: crossing lights, the button lamp and the carriage windows
    public static final List<BlockPos> C06_WAIT = List.of(
            new BlockPos(-58, 68, -113), new BlockPos(-58, 68, -117));
    /**
     * Each crossing side has two stacked signal blocks on x -58, WAIT at y 68 over WALK at y 67.
     * The two sides are at z -113 and z -117, and the list order matches between C06_WAIT and
     * C06_WALK.
     */
    public static final List<BlockPos> C06_WALK = List.of(
            new BlockPos(-58, 67, -113), new BlockPos(-58, 67, -117));
    /**
     * Two blocks below the z -113 walk light, in the same x -58 column.
     */
    public static final BlockPos C06_BUTTON_LAMP = new BlockPos(-58, 65, -113);
    /** Windows of the parked carriage. */
    public static final List<BlockPos> C06_CARRIAGE_WINDOWS;

    // ---- C07: the delivery robot's door, pads, signals and boards
    public static final List<BlockPos> C07_DOOR;
    /**
     * Assigned in the static block. The front pad lies west of the door column x = -35 and the
     * back pad east of it, all within z 18..20.
     */
    public static final Box C07_PAD_FRONT;
    public static final Box C07_PAD_BACK;
    public static final Box C07_DOORWAY;
    /**
     * The sensor, bell, lamp and parcel are single blocks set in the static block.
     */
    public static final BlockPos C07_SENSOR;
    public static final BlockPos C07_BELL;
    public static final BlockPos C07_LAMP;
    public static final BlockPos C07_PARCEL;
    /** Robot path: start, front pad, end. */
    public static final Vec3 C07_BOT_START;
    /**
     * The robot moves along z 19.5, the middle of the door rows 18..20. It goes from x -41.5 to
     * the front pad centre -36.5, then through the door column to -29.5, past the back pad, which
     * ends at x -32.
     */
    public static final Vec3 C07_BOT_PAD;
    public static final Vec3 C07_BOT_END;
    /** C07 board. */
    public static final Vec3 C07_BOARD;
    /**
     * Set just east of the door column at y 67.4, above the door's top block at y 66.
     */
    public static final Vec3 C07_DOOR_SIGN;
    /**
     * Yaw 90 faces west, toward negative x, under Minecraft's convention.
     */
    public static final float C07_BOARD_YAW = 90f;

    // ---- C08: the test-track traffic lights for cars and walkers (z -226)
    public static final List<BlockPos> C08_CARS_RED, C08_CARS_AMBER, C08_CARS_GREEN;
    /**
     * All five signal lists sit on the z -226 row inside the Test Track box. The cars' lights are
     * a red-over-amber-over-green stack at x 25 and x 33, and the walkers' light is red over green
     * at x 29.
     */
    public static final List<BlockPos> C08_WALK_RED, C08_WALK_GREEN;
    /** C08 board and the results sign. */
    public static final Vec3 C08_BOARD = new Vec3(21, 64.55, -218.9);
    /**
     * Both signs sit on z -218.9 at different x. Yaw 0 faces south, toward positive z, under
     * Minecraft's convention.
     */
    public static final Vec3 C08_RESULTS = new Vec3(38, 65.2, -218.9);
    public static final float C08_BOARD_YAW = 0f;

    // ---- C09: the cargo lift and its board
    /** Floor of the lift cabin. */
    public static final BlockPos C09_CABIN_BASE = new BlockPos(-40, 64, -227);
    /**
     * Filled in the static block: three columns x -41..-39 on the z -225 row, matching the shaft's
     * width, and two blocks high at each stop.
     */
    public static final List<BlockPos> C09_DOOR_LOW;
    public static final List<BlockPos> C09_DOOR_HIGH;
    /** Four state lamps, each a 3x2 panel. */
    public static final List<List<BlockPos>> C09_STATE_LAMPS;
    /**
     * One label per lamp panel, in the same order as C09_STATE_LAMPS.
     */
    public static final List<Vec3> C09_STATE_LABELS;
    /**
     * Four plate positions, filled in the static block.
     */
    public static final List<Vec3> C09_WHEN_PLATES;
    /** C09 board. */
    public static final Vec3 C09_BOARD;
    /**
     * Placed above the lift's low door, at x -40.5, the centre of the shaft's middle column.
     */
    public static final Vec3 C09_LIFT_SIGN;
    /** The lift shaft. */
    public static final Box C09_SHAFT;
    /**
     * Yaw 0 faces south. C09_SIDE_YAW = -90 faces east, toward positive x.
     */
    public static final float C09_BOARD_YAW = 0f;
    public static final float C09_SIDE_YAW = -90f;

    // ---- C10: the festival stage --------------------------------------------------
    /** Stage screen wall (x 144..168, y 65..73) without the mullion columns. */
    public static final List<BlockPos> C10_SCREEN_CELLS;
    /**
     * Two speakers stacked at y 66 and 68 on each side, on z -186. x 147 and x 165 lie nine blocks
     * either side of the stage centre x = 156.
     */
    public static final List<BlockPos> C10_SPEAKERS;              // left x147 / right x165
    /**
     * Basin blocks come first in this list, then the water column from bottom to top.
     */
    public static final List<BlockPos> C10_FOUNTAIN_WATER;        // basin and water column
    public static final List<BlockPos> C10_FOUNTAIN_LIGHT;        // above the water column
    /**
     * Twenty-two bulbs: 11 per row at x 146..166 in steps of 2, with the z -182 row first.
     */
    public static final List<BlockPos> C10_BULBS;                 // rows at z -182 and z -176
    /**
     * Twelve cells in a row at x 126..137, y 69, on z -166. That row is the north edge of the
     * Power House envelope.
     */
    public static final List<BlockPos> C10_METER;                 // 12 cells
    /**
     * Four columns of twenty blocks each, y 65..84, one per stage corner.
     */
    public static final List<List<BlockPos>> C10_LASERS;          // four laser columns
    /**
     * x 156 is the middle of the screen wall's x range 144..168.
     */
    public static final BlockPos C10_STAGE_CENTRE;
    /**
     * Near the Control Hall's west wall x 120, on the same z row as the C10 stations.
     */
    public static final Vec3 C10_BOARD;                           // C10 board in the Control Hall
    public static final float C10_BOARD_YAW = -90f;               // faces +X

    // ---- C11: the two towers and their labels
    /** Each tower: a 2x2 column, y 65..76. */
    public static final List<BlockPos> C11_TOWER_A, C11_TOWER_B;
    /** C11 board. */
    public static final Vec3 C11_BOARD;
    /** Tower labels. */
    public static final Vec3 C11_LABEL_A;
    /**
     * Assigned in the static block above each tower's centre.
     */
    public static final Vec3 C11_LABEL_B;
    public static final float C11_BOARD_YAW = 0f;

    // ---- C12 -------------------------------------------------------------------
    /** C12 board. */
    public static final Vec3 C12_BOARD;
    /**
     * Assigned in the static block. The label is centred over the C12X_KEY block at a height of
     * 67.2.
     */
    public static final Vec3 C12_EXAMPLE_LABEL;
    public static final float C12_BOARD_YAW = 0f;
    /** The example's three lamps. */
    public static final List<BlockPos> C12X_LAMPS;
    /** Plot corner posts: tops and rods. */
    public static final List<BlockPos> PLOT_POST_TOPS;
    /**
     * Both lists are filled by the corner loop in the static block.
     */
    public static final List<BlockPos> PLOT_POST_RODS;
    /**
     * Filled in the static block: the north row is complete, and the south row leaves x -1..1
     * open.
     */
    public static final List<BlockPos> PLOT_EDGE_X;               // north and south edges, gap for the entrance
    /**
     * Filled in the static block: one column west and one east of the plot for every z in its
     * range.
     */
    public static final List<BlockPos> PLOT_EDGE_Z;               // west and east edges

    // ---- Street boards -----------------------------------------------------------
    private static final int B_CYAN = Fx.CYAN;
    /**
     * Colour values from the Fx palette, passed straight into each Board's colour field. They are
     * private because only the static block reads them.
     */
    private static final int B_MAGENTA = Fx.MAGENTA;
    private static final int B_AMBER = Fx.AMBER;
    private static final int B_GREEN = Fx.OK;
    /**
     * Eighteen boards, built in the static block.
     */
    public static final List<Board> STREET_BOARDS;

    // ---- Shards ------------------------------------------------------------------
    public static final List<String> SHARD_AREAS;
    /**
     * Thirty shards, built from the row table in the static block.
     */
    public static final List<Shard> SHARDS;

    // ---- Laps, street lights and the C01-C03 fixtures ---------------------------
    public static final List<LapZone> LAP_ZONES;
    /** Street lamp heads on both sides of the road, every 12 blocks. */
    public static final List<BlockPos> LAMP_HEADS;
    /** Curb lights on both sides of the road, every 2 blocks. */
    public static final List<BlockPos> CURB_LIGHTS;
    /**
     * The three C01 lights sit at x 24, 22 and 20 on z -48, y 67. These are the same x positions
     * as STEP 1..STEP 3, two rows south of the console at z -50.
     */
    public static final BlockPos C01_POWER_LIGHT;
    public static final BlockPos C01_SIGNAL_LIGHT;
    public static final BlockPos C01_LAMP_LIGHT;
    /**
     * Both drone points and every waypoint of both routes lie inside the Branching Lab box (x
     * 11..29, y 72..78, z -83..-49).
     */
    public static final Vec3 DRONE_START;
    public static final Vec3 DRONE_DEST;
    public static final List<Vec3> SKY_ROUTE;
    public static final List<Vec3> COVERED_ROUTE;
    /**
     * Six gates; the last one, id p6, is labelled FINISH.
     */
    public static final List<Gate> PRACTICE_GATES;

    static {
        // Each list below is gathered in a scratch ArrayList and published with List.copyOf. The
        // public fields are therefore unmodifiable, and later changes to a scratch list cannot
        // reach them. Every blank static final above must be assigned exactly once in this block
        // or the class does not compile.
        ArrayList<BlockPos> lanterns = new ArrayList<>();
        // Twelve lanterns ordered west to east, so index i is at x = -108 + i.
        for (int i = 0; i < 12; i++) lanterns.add(new BlockPos(-108 + i, 74, -51));
        C04_LANTERNS = List.copyOf(lanterns);

        ArrayList<BlockPos> cells = new ArrayList<>();
        // Ten cells at y 67 on the z -89 row, the Charging Bay's north edge. Index i is at x =
        // -107 + i.
        for (int i = 0; i < 10; i++) cells.add(new BlockPos(-107 + i, 67, -89));
        C05_CELLS = List.copyOf(cells);

        ArrayList<BlockPos> gate = new ArrayList<>();
        // A 3 by 2 gate (x -104..-102, y 64..65) on the z -82 row: six blocks, with x in the outer
        // loop and y in the inner loop.
        for (int x = -104; x <= -102; x++)
            for (int y = 64; y <= 65; y++) gate.add(new BlockPos(x, y, -82));
        C05_GATE = List.copyOf(gate);

        // Window panes on both carriage sides; every third column is frame.
        ArrayList<BlockPos> windows = new ArrayList<>();
        for (int x = -49; x <= -41; x++) {
            // floorMod drops x = -48, -45 and -42, leaving six pane columns. Each column has two
            // sides and two rows, giving 24 blocks in all.
            if (Math.floorMod(x, 3) == 0) continue;
            for (int z : new int[]{-116, -114}) {
                windows.add(new BlockPos(x, 65, z));
                windows.add(new BlockPos(x, 66, z));
            }
        }
        C06_CARRIAGE_WINDOWS = List.copyOf(windows);

        // The pads and the doorway each span z 18..20 and reach from y 63, one below the door's
        // bottom, up to 66. The doorway is the single door column x -35 between the two pads.
        C07_PAD_FRONT = Box.of(-38, 63, 18, -36, 66, 20);
        C07_PAD_BACK = Box.of(-34, 63, 18, -32, 66, 20);
        C07_DOORWAY = Box.of(-35, 63, 18, -35, 66, 20);
        // The sensor sits two rows north of the front pad, at its west column x -38. The bell (z
        // 23) and parcel (z 25) are at x -37, and the lamp is above the doorway line at x -35, y
        // 68.
        C07_SENSOR = new BlockPos(-38, 65, 16);
        C07_BELL = new BlockPos(-37, 64, 23);
        C07_LAMP = new BlockPos(-35, 68, 22);
        C07_PARCEL = new BlockPos(-37, 64, 25);
        C07_BOT_START = new Vec3(-41.5, 64, 19.5);
        C07_BOT_PAD = new Vec3(-36.5, 64, 19.5);
        C07_BOT_END = new Vec3(-29.5, 64, 19.5);
        // The board hangs at y 67.15, above the door's top, 0.45 west of the door column's west
        // face, on the side where the robot arrives.
        C07_BOARD = new Vec3(-35.45, 67.15, 18.2);
        C07_DOOR_SIGN = new Vec3(-33.5, 67.4, 19.5);

        // List order within each colour is the x 25 light, then the x 33 light.
        C08_CARS_RED = List.of(new BlockPos(25, 68, -226), new BlockPos(33, 68, -226));
        C08_CARS_AMBER = List.of(new BlockPos(25, 67, -226), new BlockPos(33, 67, -226));
        C08_CARS_GREEN = List.of(new BlockPos(25, 66, -226), new BlockPos(33, 66, -226));
        C08_WALK_RED = List.of(new BlockPos(29, 67, -226));
        C08_WALK_GREEN = List.of(new BlockPos(29, 66, -226));

        // The board stands just inside the control room's west wall, x -59. The shaft (x -41..-39,
        // y 64..74, z -228..-226) has the cabin base (-40, 64, -227) at its centre column and
        // floor.
        C09_BOARD = new Vec3(-58.9, 65.2, -225.5);
        C09_LIFT_SIGN = new Vec3(-39.5, 67.6, -223.5);
        C09_SHAFT = Box.of(-41, 64, -228, -39, 74, -226);

        // Three blocks behind the speakers' row z -186 and six in front of the screen row z -194.
        C10_STAGE_CENTRE = new BlockPos(156, 66, -188);
        C10_BOARD = new Vec3(120.55, 64.8, -160.5);

        // The door is three rows wide (z 18..20) and three blocks high (y 64..66), listed z outer
        // and y inner: 9 blocks.
        ArrayList<BlockPos> door = new ArrayList<>();
        for (int z = 18; z <= 20; z++)
            for (int y = 64; y <= 66; y++) door.add(new BlockPos(-35, y, z));
        C07_DOOR = List.copyOf(door);

        // Lift doors at the lower stop (y 65..66) and the upper stop (y 72..73).
        ArrayList<BlockPos> doorLow = new ArrayList<>();
        ArrayList<BlockPos> doorHigh = new ArrayList<>();
        // The low stop's door starts at y 65, one above the control room floor 64. The high stop's
        // door starts at y 72, one above the Cargo Loft floor 71.
        for (int x = -41; x <= -39; x++)
            for (int j = 0; j <= 1; j++) {
                doorLow.add(new BlockPos(x, 65 + j, -225));
                doorHigh.add(new BlockPos(x, 72 + j, -225));
            }
        C09_DOOR_LOW = List.copyOf(doorLow);
        C09_DOOR_HIGH = List.copyOf(doorHigh);

        // Four state lamps on the back wall, each with a label above it.
        ArrayList<List<BlockPos>> stateLamps = new ArrayList<>();
        ArrayList<Vec3> stateLabels = new ArrayList<>();
        // Panel starts are four apart: three blocks wide plus a one-block gap between neighbours.
        for (int x : new int[]{-57, -53, -49, -45}) {
            ArrayList<BlockPos> lamp = new ArrayList<>();
            for (int i = x; i <= x + 2; i++)
                for (int y = 66; y <= 67; y++) lamp.add(new BlockPos(i, y, -231));
            stateLamps.add(List.copyOf(lamp));
            // x + 1.5 is the centre of a panel spanning x to x + 3. y 68.15 is just above the top
            // row's upper face at 68.
            stateLabels.add(new Vec3(x + 1.5, 68.15, -229.85));
        }
        C09_STATE_LAMPS = List.copyOf(stateLamps);
        C09_STATE_LABELS = List.copyOf(stateLabels);

        // The first three plates sit at the block centres of the one-block gaps between
        // neighbouring panels (x -54, -50, -46). The fourth sits higher, above the middle gap.
        C09_WHEN_PLATES = List.of(
                new Vec3(-53.5, 64.25, -229.85),
                new Vec3(-49.5, 64.25, -229.85),
                new Vec3(-45.5, 64.25, -229.85),
                new Vec3(-49.5, 68.9, -229.85));

        // Every sixth column is a mullion and stays out of the screen.
        ArrayList<BlockPos> screenCells = new ArrayList<>();
        for (int x = 144; x <= 168; x++) {
            // Of the 25 columns x 144..168, floorMod skips 144, 150, 156, 162 and 168. That leaves
            // 20 columns of 9 rows (y 65..73): 180 cells.
            if (Math.floorMod(x, 6) == 0) continue;
            for (int y = 65; y <= 73; y++) screenCells.add(new BlockPos(x, y, -194));
        }
        C10_SCREEN_CELLS = List.copyOf(screenCells);

        C10_SPEAKERS = List.of(
                new BlockPos(147, 66, -186), new BlockPos(147, 68, -186),
                new BlockPos(165, 66, -186), new BlockPos(165, 68, -186));

        // A 3x3 basin and a three-block water column in its middle.
        ArrayList<BlockPos> fountainWater = new ArrayList<>();
        // A 3 by 3 basin at y 64, nine blocks centred on (146, -170).
        for (int x = 145; x <= 147; x++)
            for (int z = -171; z <= -169; z++) fountainWater.add(new BlockPos(x, 64, z));
        // Three more blocks stack straight up from the basin centre, making 12 water blocks. The
        // light at y 68 sits directly on top of them.
        for (int y = 65; y <= 67; y++) fountainWater.add(new BlockPos(146, y, -170));
        C10_FOUNTAIN_WATER = List.copyOf(fountainWater);
        C10_FOUNTAIN_LIGHT = List.of(new BlockPos(146, 68, -170));

        ArrayList<BlockPos> bulbs = new ArrayList<>();
        // The outer loop is z, so the first 11 entries are the z -182 row and the next 11 the z
        // -176 row.
        for (int z : new int[]{-182, -176})
            for (int x = 146; x <= 166; x += 2) bulbs.add(new BlockPos(x, 69, z));
        C10_BULBS = List.copyOf(bulbs);

        ArrayList<List<BlockPos>> lasers = new ArrayList<>();
        // Corners in order: north-west, north-east, south-west, south-east (x 146 and 166, z -192
        // and -184). Each column holds 20 blocks, bottom to top.
        for (int[] corner : new int[][]{{146, -192}, {166, -192}, {146, -184}, {166, -184}}) {
            ArrayList<BlockPos> laser = new ArrayList<>();
            for (int y = 65; y <= 84; y++) laser.add(new BlockPos(corner[0], y, corner[1]));
            lasers.add(List.copyOf(laser));
        }
        C10_LASERS = List.copyOf(lasers);

        ArrayList<BlockPos> meter = new ArrayList<>();
        // Index i is at x = 126 + i, so cell 0 is the west end and cell 11 the east end.
        for (int i = 0; i < 12; i++) meter.add(new BlockPos(126 + i, 69, -166));
        C10_METER = List.copyOf(meter);

        C11_BOARD = new Vec3(164.5, 67.05, -169.95);
        // Labels are centred over each 2 by 2 tower: x 141 for blocks 140..141 and x 172 for
        // 171..172. They sit at y 78.3, above the top block 76, and just south of the towers'
        // south face at z -188.
        C11_LABEL_A = new Vec3(141, 78.3, -187.95);
        C11_LABEL_B = new Vec3(172, 78.3, -187.95);

        C12_BOARD = new Vec3(10.5, 65.35, -127.95);
        C12_EXAMPLE_LABEL = new Vec3(20.5, 67.2, -128.5);
        // Three lamps, two blocks apart, at x 21, 23 and 25 on z -127.
        C12X_LAMPS = List.of(
                new BlockPos(21, 64, -127), new BlockPos(23, 64, -127), new BlockPos(25, 64, -127));

        ArrayList<BlockPos> towerA = new ArrayList<>(), towerB = new ArrayList<>();
        // y is the outermost loop, so each run of four entries is one layer and index / 4 equals y
        // - 65. There are twelve layers of four blocks, 48 blocks per tower.
        for (int y = 65; y <= 76; y++)
            for (int x = 0; x <= 1; x++)
                for (int z = 0; z <= 1; z++) {
                    towerA.add(new BlockPos(140 + x, y, -190 + z));
                    towerB.add(new BlockPos(171 + x, y, -190 + z));
                }
        C11_TOWER_A = List.copyOf(towerA);
        C11_TOWER_B = List.copyOf(towerB);

        ArrayList<BlockPos> postTops = new ArrayList<>(), postRods = new ArrayList<>();
        // The corners lie one block outside the plot, at x -25 or 24 and z -179 or -130. Each gets
        // three rod blocks (y 64..66) and a top at 67, giving 12 rods and 4 tops.
        for (int[] corner : new int[][]{
                {PLOT.x0() - 1, PLOT.z0() - 1}, {PLOT.x0() - 1, PLOT.z1() + 1},
                {PLOT.x1() + 1, PLOT.z0() - 1}, {PLOT.x1() + 1, PLOT.z1() + 1}}) {
            for (int y = 64; y <= 66; y++) postRods.add(new BlockPos(corner[0], y, corner[1]));
            postTops.add(new BlockPos(corner[0], 67, corner[1]));
        }
        PLOT_POST_TOPS = List.copyOf(postTops);
        PLOT_POST_RODS = List.copyOf(postRods);

        // Edge markers one block outside the plot; the south edge leaves x -1..1 open.
        ArrayList<BlockPos> edgeX = new ArrayList<>(), edgeZ = new ArrayList<>();
        // The north row z -179 gets all 48 x values. The south row z -130 skips x -1, 0 and 1,
        // leaving a three-block opening in line with PLOT_ENTRY, so it gets 45. The rows stop at
        // the plot's x range, leaving the corner blocks to the posts.
        for (int x0 = PLOT.x0(); x0 <= PLOT.x1(); x0++) {
            edgeX.add(new BlockPos(x0, 64, PLOT.z0() - 1));
            if (x0 < -1 || x0 > 1) edgeX.add(new BlockPos(x0, 64, PLOT.z1() + 1));
        }
        // Columns x -25 and x 24 for every z in -178..-131, the two sides interleaved: 96 markers.
        for (int z0 = PLOT.z0(); z0 <= PLOT.z1(); z0++) {
            edgeZ.add(new BlockPos(PLOT.x0() - 1, 64, z0));
            edgeZ.add(new BlockPos(PLOT.x1() + 1, 64, z0));
        }
        PLOT_EDGE_X = List.copyOf(edgeX);
        PLOT_EDGE_Z = List.copyOf(edgeZ);

        // Boards with alongX true span four blocks in x at one z, e.g. -9..-6 on z -33. The others
        // span four blocks in z at one x, e.g. -2..1 on x -45. y0 gives the lower of the two rows.
        STREET_BOARDS = List.of(
                new Board("board_market", "NIGHT MARKET", "food and bike parts", B_AMBER,
                        -9, 69, -33, -6, -33, true),
                new Board("board_garage", "BIKE GARAGE", "hover-bike practice", B_CYAN,
                        6, 69, -24, 9, -24, true),
                new Board("board_archive", "PUBLIC ARCHIVE", "reading hall and sky bridge", B_CYAN,
                        -9, 69, -68, -6, -68, true),
                new Board("board_lab", "THE LAB", "coding missions C01 to C03", B_MAGENTA,
                        6, 69, -60, 9, -60, true),
                new Board("board_arcade", "NEON ARCADE", "games and the high-score board", B_MAGENTA,
                        -66, 68, -26, -63, -26, true),
                new Board("board_servers", "CITY SERVERS", "server hall and network control", B_CYAN,
                        -66, 68, -80, -63, -80, true),
                new Board("board_metro", "METRO STATION", "Mission C06 inside: Quiet Crossing", B_AMBER,
                        -66, 68, -114, -63, -114, true),
                new Board("board_vault", "DATA VAULT", "memory crystals behind a round door", B_MAGENTA,
                        -66, 68, -155, -63, -155, true),
                new Board("board_cafe", "PIXEL CAFE", "snacks and neon booths", B_CYAN,
                        -81, 68, 7, -78, 7, true),
                new Board("board_cinema", "NEON CINEMA", "Mission C04 inside: Lantern Loop", B_MAGENTA,
                        -81, 68, -49, -78, -49, true),
                new Board("board_robots", "ROBOT WORKS", "Mission C05 inside: Charge Counter", B_CYAN,
                        -81, 68, -80, -78, -80, true),
                new Board("board_homes", "NEON HOMES", "visit the sample flat upstairs", B_MAGENTA,
                        -81, 68, -128, -78, -128, true),
                new Board("board_studio", "NEON STUDIO", "music studio and mixing desk", B_AMBER,
                        -81, 68, -163, -78, -163, true),
                new Board("board_parcel", "PARCEL POST", "Mission C07 inside: Signal Relay", B_AMBER,
                        -45, 69, -2, -45, 1, false),
                new Board("board_hotel", "NEON HOTEL", "visit the sample suite upstairs", B_MAGENTA,
                        40, 69, -2, 40, 1, false),
                new Board("board_lift", "LIFT WORKS", "Mission C09 inside: Lift Controller", B_MAGENTA,
                        -53, 69, -209, -53, -206, false),
                new Board("board_gallery", "EXHIBITION HALL", "prototypes, robots and inventions", B_MAGENTA,
                        -15, 69, -209, -15, -206, false),
                new Board("board_testing", "TESTING YARD", "Mission C08 inside: Find the Fault", B_AMBER,
                        35, 69, -209, 35, -206, false));

        // The six area names; every shard row below uses one of them.
        SHARD_AREAS = List.of("Neon Exchange", "Circuit Avenue", "Rooftop parkour", "Power Gardens",
                "Dream Foundry", "Skyway");

        // id, x, y, z, area
        Object[][] shardRows = {
                {"S01", -10, 64, 19, "Neon Exchange"}, {"S02", -20, 64, -17, "Neon Exchange"},
                {"S03", 24, 64, -26, "Neon Exchange"}, {"S04", 24, 80, -60, "Neon Exchange"},
                {"S05", 0, 72, -65, "Neon Exchange"}, {"S06", -14, 64, -122, "Neon Exchange"},
                {"S07", -58, 64, -31, "Circuit Avenue"}, {"S08", -106, 64, -9, "Circuit Avenue"},
                {"S09", -65, 64, -88, "Circuit Avenue"}, {"S10", -64, 64, -154, "Circuit Avenue"},
                {"S11", -100, 76, -2, "Rooftop parkour"}, {"S12", -96, 79, -24, "Rooftop parkour"},
                {"S13", -100, 79, -40, "Rooftop parkour"}, {"S14", -96, 82, -75, "Rooftop parkour"},
                {"S15", -96, 85, -101, "Rooftop parkour"}, {"S16", 120, 64, -97, "Power Gardens"},
                {"S17", 90, 64, -165, "Power Gardens"}, {"S18", 162, 65, -191, "Power Gardens"},
                {"S19", 171, 64, -1, "Power Gardens"}, {"S20", 183, 64, -150, "Power Gardens"},
                {"S21", 62, 64, 15, "Power Gardens"}, {"S22", 52, 64, -38, "Power Gardens"},
                {"S23", 33, 64, -151, "Dream Foundry"}, {"S24", -7, 64, -225, "Dream Foundry"},
                {"S25", 6, 140, -224, "Dream Foundry"}, {"S26", -80, 64, -206, "Dream Foundry"},
                {"S27", 2, 64, -126, "Dream Foundry"}, {"S28", 30, 77, 50, "Skyway"},
                {"S29", 206, 77, -243, "Skyway"}, {"S30", -60, 77, -240, "Skyway"}};
        ArrayList<Shard> shards = new ArrayList<>();
        // Each row is cast back from Object. Ids and areas must be String, and coordinates int
        // literals boxed to Integer. A row of any other type throws ClassCastException during
        // class initialisation, and then the whole class fails to load.
        for (Object[] row : shardRows) {
            shards.add(new Shard((String) row[0],
                    new BlockPos((Integer) row[1], (Integer) row[2], (Integer) row[3]), (String) row[4]));
        }
        SHARDS = List.copyOf(shards);

        // Each zone straddles one skyway line, five blocks either side of it. START straddles
        // SKY_S = 50, EAST straddles SKY_E = 203, NORTH straddles SKY_N = -240 and WEST straddles
        // SKY_W = -130. Along the line they run 4 blocks for START and 8 for the others.
        LAP_ZONES = List.of(
                new LapZone("START", 34.0, 45.0, 38.0, 55.0),
                new LapZone("EAST", 198.0, -99.0, 208.0, -91.0),
                new LapZone("NORTH", 32.0, -245.0, 40.0, -235.0),
                new LapZone("WEST", -135.0, -99.0, -125.0, -91.0));

        ArrayList<BlockPos> lampHeads = new ArrayList<>();
        // Seven rows from z = -2 to -74, twelve apart, with a head at x -6 and x 6, two blocks
        // beyond the road's edge. That makes 14 heads, west before east in each row, so index / 2
        // is the section that curbStep returns.
        for (int z = -2; z >= -74; z -= 12) {
            lampHeads.add(new BlockPos(-6, 68, z));
            lampHeads.add(new BlockPos(6, 68, z));
        }
        LAMP_HEADS = List.copyOf(lampHeads);

        ArrayList<BlockPos> curbLights = new ArrayList<>();
        // Forty rows from z -3 to -81, two apart, with a light at x -5 and x 5 just outside ROAD:
        // 80 lights, west before east in each row.
        for (int z = -3; z >= -81; z -= 2) {
            curbLights.add(new BlockPos(-5, 64, z));
            curbLights.add(new BlockPos(5, 64, z));
        }
        CURB_LIGHTS = List.copyOf(curbLights);

        C01_POWER_LIGHT = new BlockPos(24, 67, -48);
        C01_SIGNAL_LIGHT = new BlockPos(22, 67, -48);
        C01_LAMP_LIGHT = new BlockPos(20, 67, -48);

        DRONE_START = new Vec3(14.5, 73.2, -56.5);
        DRONE_DEST = new Vec3(14.5, 73.2, -78.5);
        // The sky route rises four blocks to y 77.2 and flies straight north along x 14.5 from z
        // -57.5 to -77.5, then drops to the destination. Both routes share the same start and end,
        // 22 blocks apart in z.
        SKY_ROUTE = List.of(DRONE_START, new Vec3(14.5, 77.2, -57.5), new Vec3(14.5, 77.2, -77.5), DRONE_DEST);
        // Stays lower, at y 74.6, and detours 11 blocks east to x 25.5 for the northward run, then
        // comes back west to x 14.5 before the destination.
        COVERED_ROUTE = List.of(DRONE_START, new Vec3(14.5, 74.6, -56.5), new Vec3(25.5, 74.6, -57.5),
                new Vec3(25.5, 74.6, -77.5), new Vec3(14.5, 74.6, -78.5), DRONE_DEST);

        // In list order: p1 is on the road at z -47..-44, p2 on the ring's west side (x -12..-7),
        // p3 at its north end (z -106..-101) and p4 on its east side (x 7..12). p5 is back on the
        // road at z -63..-60, and the finish is at z -27..-24. Every gate spans y 63..70 and lies
        // inside ROAD or RING_OUTER, so it is within inPracticeArea.
        PRACTICE_GATES = List.of(
                new Gate("p1", "GATE 1", Box.of(-4, 63, -47, 4, 70, -44)),
                new Gate("p2", "GATE 2", Box.of(-12, 63, -96, -7, 70, -92)),
                new Gate("p3", "GATE 3", Box.of(-2, 63, -106, 2, 70, -101)),
                new Gate("p4", "GATE 4", Box.of(7, 63, -96, 12, 70, -92)),
                new Gate("p5", "GATE 5", Box.of(-4, 63, -63, 4, 70, -60)),
                new Gate("p6", "FINISH", Box.of(-4, 63, -27, 4, 70, -24)));
    }

    /** A street sign board, two blocks high, from corner a() to corner b(). */
    public record Board(String id, String name, String sub, int colour, int x0, int y0, int z0, int x1, int z1,
            boolean alongX) {
        /**
         * Boards are always two blocks tall, so the top row is derived from y0 instead of stored.
         */
        public int y1() {
            return y0 + 1;
        }

        /**
         * Lower corner, on the base row y0.
         */
        public BlockPos a() {
            return new BlockPos(x0, y0, z0);
        }

        /**
         * Upper corner, on row y0 + 1. a() and b() together enclose the full two-high face; for
         * board_market they are (-9, 69, -33) and (-6, 70, -33).
         */
        public BlockPos b() {
            return new BlockPos(x1, y0 + 1, z1);
        }
    }

    /** A collectable shard and the area it belongs to. */
    public record Shard(String id, BlockPos pos, String area) {
    }

    /** The shard at a block, or null. */
    public static Shard shardAt(BlockPos pos) {
        // Linear scan of the 30 shards by exact BlockPos equality. The positions are distinct, so
        // at most one can match. Returns null when none does, so callers must check for it.
        for (Shard shard : SHARDS) {
            if (shard.pos().equals(pos)) return shard;
        }
        return null;
    }

    /**
     * The same scan, matching by id; the ids S01..S30 are unique.
     */
    public static boolean isShardId(String id) {
        for (Shard shard : SHARDS) {
            if (shard.id().equals(id)) return true;
        }
        return false;
    }

    /** A lap checkpoint area in x/z, bounds inclusive. */
    public record LapZone(String name, double x0, double z0, double x1, double z1) {
        public boolean contains(Vec3 p) {
            // Unlike Box, both max edges are inclusive here and height is ignored, so START
            // accepts x = 38.0 exactly.
            return p.x >= x0 && p.x <= x1 && p.z >= z0 && p.z <= z1;
        }
    }

    /** Index (0..6) of the street lamp section a curb block belongs to. */
    public static int curbStep(BlockPos pos) {
        // Lamp heads sit every 12 blocks from z = -2, so section k covers z from -2 - 12k down to
        // -13 - 12k. (-2 - z) / 12 turns a curb z into k: z = -3 gives 1 / 12 = 0, z = -15 gives
        // 13 / 12 = 1, and z = -81 gives 79 / 12 = 6. The clamp keeps results in 0..6, so z = 20,
        // which gives -1, maps to 0.
        return Math.max(0, Math.min(6, (-2 - pos.getZ()) / 12));
    }

    /** The station at a block, or null. */
    public static Station stationAt(BlockPos pos) {
        // Scans STATIONS in registration order and returns the first station whose block equals
        // pos exactly. A block one off in any axis returns null.
        for (Station station : STATIONS.values()) {
            if (station.pos().equals(pos)) return station;
        }
        return null;
    }

    public static boolean inPlot(BlockPos pos) {
        // Inclusive block test against PLOT: x -24..23, y 64..100, z -178..-131. The post and edge
        // marker blocks lie one block outside and are not in the plot.
        return PLOT.contains(pos);
    }

    /** Whether an entity's feet are in the plot (half a block below its floor still counts). */
    public static boolean inPlotFeet(double x, double y, double z) {
        // Half-open on the max edges like Box.contains(Vec3), but the floor is lowered to y0 - 0.5
        // = 63.5. Feet at y 63.6 therefore count, and the top limit is y < 101.
        return x >= PLOT.x0() && x < PLOT.x1() + 1 && z >= PLOT.z0() && z < PLOT.z1() + 1
                && y >= PLOT.y0() - 0.5 && y < PLOT.y1() + 1;
    }

    /** The building containing a position, or null. */
    public static Building buildingAt(Vec3 p) {
        // Returns the first building in BUILDINGS order whose envelope holds p, using the
        // half-open entity test. Envelopes start at y 63, so a point on the street surface inside
        // a footprint counts. Example: (30.5, 81, -79.5) returns The Lab.
        for (Building building : BUILDINGS) {
            if (building.bounds().contains(p)) return building;
        }
        return null;
    }

    /** The first room containing a position, or null. */
    public static Room roomAt(Vec3 p) {
        // Walks every building's rooms in declaration order and returns the first box that holds
        // p, without checking the building envelope first. Floor slabs belong to no room. In The
        // Lab, y 71 lies between the Sequencing Room (64..70) and the Branching Lab (72..78), so
        // (20.5, 71.2, -55.5) returns null.
        for (Building building : BUILDINGS) {
            for (Room room : building.rooms()) {
                if (room.bounds().contains(p)) return room;
            }
        }
        return null;
    }

    /**
     * Sums the room lists of all 27 buildings; with the fixed lists here the total is 63.
     */
    public static int roomCount() {
        int count = 0;
        for (Building building : BUILDINGS) {
            count += building.rooms().size();
        }
        return count;
    }
}
