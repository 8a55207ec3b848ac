/*
 * Defines the sixteen explorer discoveries and, at registration, places floating labels over the
 * named machine stations and over each discovery's station. Label colour comes from the station
 * key's prefix or suffix, and for C07 to C10 the height alternates between stations of the same
 * machine. find records a discovery in the player's progress, plays a chime, shows the text with a
 * running count and unlocks the info_kiosk module from the eighth find on. byId does a linear
 * lookup over ALL.
 */
package studio.zalvotia.logic;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/** Explorer discoveries: each is an info text behind a white button at its
 *  station. Eight found unlock the Info Kiosk plot module, one time. */
public final class Discoveries {
    private Discoveries() {}

    /**
     * station supplies the position used both for the discovery label and for the chime in find.
     */
    public record Discovery(String id, String title, String text, String hint, City.Station station) {}

    /**
     * Order and size matter: find shows the count out of ALL.size(), which is 16 here. Ids are
     * expected to be unique, since find acts on every matching entry and byId returns only the
     * first.
     */
    public static final List<Discovery> ALL = List.of(
            new Discovery("D1", "Signal Trace",
                    "Behind this panel the street signal runs: power, then the tester, then the lamps. Every lamp waits for the tested signal, just like your C01 program.",
                    "A service alley between the Night Market and the Public Archive.", City.D1),
            new Discovery("D2", "Rooftop Viewer",
                    "From up here you can count the lamps: 14 lamps, 7 on each side, one every 12 blocks. Cyan marks routes, magenta marks places to create, amber means someone is inside.",
                    "On The Lab's roof: take the stairs from the Branching Lab.", City.D2),
            new Discovery("D3", "City Lights Ledger",
                    "The ledger lists what the street uses each night: lamps, signs and windows. It is a teaching model, not real electricity: it shows why cities plan their energy.",
                    "In the Night Market's storeroom, at the back of the market.", City.D3),
            new Discovery("D4", "Status Wall",
                    "Each rack in the hall below is a group of computers without screens: servers. They keep files and answer requests from the city's screens. Cold air goes in at the front of the racks and hot air leaves at the back, so the aisles take turns: cold, hot, cold.",
                    "City Servers (east side of Circuit Avenue): upstairs in Network Control.", City.D4),
            new Discovery("D5", "Memory Crystals",
                    "Computers store everything as tiny on/off values called bits. Eight bits make a byte: enough for one letter. These glowing crystals are a model; real memory chips are smaller than a fingernail.",
                    "Data Vault (east side of Circuit Avenue): behind the round vault door.", City.D5),
            new Discovery("D6", "Projector",
                    "A film is a sequence of still pictures, usually 24 every second. The projector repeats the same steps for every picture: move the film, open the shutter, close it. Repeating steps is a loop, like your lantern program.",
                    "Neon Cinema: upstairs in the Projection Booth (stairs in the lobby).", City.D6),
            new Discovery("D7", "Smart-Home Panel",
                    "This panel follows simple rules, for example: IF it is dark AND someone is home THEN switch on the hall lamp. That is AND and IF together, the ideas from C02 and C03.",
                    "Neon Homes: the sample flat upstairs (stairs in the lobby).", City.D7),
            new Discovery("D8", "Mixing Desk",
                    "Sound is a wave in the air. A microphone turns it into a signal, and a computer stores it as thousands of numbers every second. Each slider on this desk sets the loudness of one instrument.",
                    "Neon Studio: the Control Room by the entrance.", City.D8),
            new Discovery("D9", "Robot Sensors",
                    "Robots sense the world with simple inputs: bump switches, light sensors and distance sensors. Their program reads those inputs again and again and decides what to do: input, processing, output.",
                    "Robot Works: in the showroom, next to the display robots.", City.D9),
            new Discovery("D10", "Signal Box",
                    "A train may only move when its whole route is clear and locked. The signal box checks many conditions, and the signal turns green only when ALL of them are true: one big AND.",
                    "Metro Station: upstairs in the Signal Room (stairs on the platform).", City.D10),
            new Discovery("D11", "Parcel Barcodes",
                    "A barcode is a number drawn as black and white stripes. The scanner shines light on it: white stripes reflect lots of light and black ones very little. The pattern of light (input) becomes a number (processing), and the parcel goes to the right locker (output).",
                    "Parcel Post: in the Courier Bay, behind the automatic door (C07).", City.D11),
            new Discovery("D12", "Hotel Key Card",
                    "Your key card holds a number. The door lock compares it with the list of guests for that room: IF the number is on the list THEN the door opens. If a card is lost, the hotel makes a new card for the room, and the lock learns to refuse the old number.",
                    "Neon Hotel (east of the Arrival Hall): at the reception desk.", City.D12),
            new Discovery("D13", "Prototype Wall",
                    "Inventors almost never get it right the first time. They build a quick version (a prototype), test it, find what goes wrong and fix it, again and again. Every machine in this gallery went through many versions.",
                    "Exhibition Hall on Foundry Row: in the Main Gallery.", City.D13),
            new Discovery("D14", "Robot Mower",
                    "A robot mower follows simple rules: drive straight; IF the bump sensor is pressed THEN turn; IF the battery is low THEN drive back to the charger. A wire around the lawn tells it where the edge is.",
                    "Service Depot in the Power Gardens: in the garage.", City.D14),
            new Discovery("D15", "Water Filter",
                    "Dirty water is cleaned in steps, in order: gravel stops big bits, sand stops small bits and charcoal takes away smells. This column is a model, and water from a filter like this is still not safe to drink: real water works add many more steps.",
                    "Water Works in the Power Gardens: in the Water Lab.", City.D15),
            new Discovery("D16", "Sun Tracker",
                    "A sun tracker turns its solar panel to face the sun. Two light sensors compare the light on each side (input), the controller picks which way to turn (processing) and a motor turns the panel (output). Facing the sun collects more light.",
                    "Solar Pavilion in the Power Gardens: up on the Roof Terrace.", City.D16));

    /** Kiosk unlock threshold: after 8 discoveries. */
    public static final int KIOSK_AT = 8;

    // ───────────────────────────── Holograms ─────────────────────────────

    public static void register() {
        // City machine labels
        for (String[] l : new String[][]{
                {"c01_reset","RESET"}, {"c01_run","RUN"},
                {"c02_key_a","KEY A\nstaff pass"}, {"c02_key_b","KEY B\nsafety check"},
                {"c02_gate","LOGIC GATE\nOR or AND"}, {"c02_test","TEST"},
                {"c03_then","IF RAIN\nTHEN route"}, {"c03_else","ELSE\nroute"},
                {"c03_weather","WEATHER\nTEST lever"}, {"c03_launch","LAUNCH"},
                {"lift_up","LIFT UP\nto the deck"}, {"lift_down","LIFT DOWN\nto the lobby"},
                {"c04_each","LANTERNS\nEACH TIME"}, {"c04_repeat","REPEAT\nhow many times"},
                {"c04_run","RUN"}, {"c04_stop","STOP"},
                {"c05_rule","RULE\n= / more than / at least"}, {"c05_less","NUMBER -"},
                {"c05_more","NUMBER +"}, {"c05_fast","FAST CHARGER\nlever"}, {"c05_start","START"},
                {"c06_listen","LISTEN\nwhile down = while held\non press = once per press"},
                {"c06_cooldown","COOLDOWN\nwait after a press:\nnone / 1 s / 3 s"},
                {"c06_tap","TEST\n1 PRESS"}, {"c06_taps","TEST\n3 QUICK TAPS"},
                {"c06_hold","TEST\nHOLD 4 s"},
                {"c07_input","INPUT\nwhat it senses"}, {"c07_process","PROCESS\nwhat it does"},
                {"c07_output","OUTPUT\nwhat it moves"}, {"c07_test","TEST\n3 scenes"},
                {"c08_line","LINE\npick a line"}, {"c08_change","CHANGE\nthat line"},
                {"c08_run","RUN TESTS"}, {"c08_undo","UNDO ALL\nstart again"},
                {"c09_when1","WHEN 1\nIDLE > REQUESTED"},
                {"c09_when2","WHEN 2\nREQUESTED > MOVING"},
                {"c09_when3","WHEN 3\nMOVING > ARRIVED"},
                {"c09_when4","WHEN 4\nARRIVED > IDLE"},
                {"c09_test","TEST"}, {"c09_stop","STOP"},
                {"c10_screens","STAGE SCREENS\n5 units, MUST"},
                {"c10_sound","STAGE SOUND\n3 units, MUST"},
                {"c10_fountain","FOUNTAIN\n3 units"},
                {"c10_lights","FESTIVAL LIGHTS\n2 units"},
                {"c10_laser","LASER BEAMS\n4 units"},
                {"c10_switch","SWITCH ON"}, {"c10_all_off","ALL OFF"}
        }) {
            // Each key must exist in City.STATIONS; a missing one makes s null and s.pos() throws,
            // which aborts registration. Colour example: c06_taps matches startsWith("c06_tap")
            // and is OK green, c08_undo is WARN, c05_rule matches nothing and stays PALE; the OK
            // tests are checked before the WARN ones.
            City.Station s = City.STATIONS.get(l[0]);
            BlockPos p = s.pos();
            // Action buttons green, resets/stops in the warning colour, the rest pale.
            int color = l[0].endsWith("_run") || l[0].endsWith("_launch") || l[0].endsWith("_test")
                    || l[0].endsWith("_start") || l[0].startsWith("lift_") || l[0].startsWith("c06_tap")
                    || l[0].equals("c06_hold") || l[0].equals("c10_switch") ? Fx.OK
                    : l[0].endsWith("_reset") || l[0].endsWith("_stop") || l[0].endsWith("_undo")
                            || l[0].endsWith("_all_off") ? Fx.WARN : Fx.PALE;
            // C07-C10: every second station of a machine lifts its label, so
            // neighbouring labels do not overlap.
            int ownerIdx = 0;
            // Counts the stations with the same owner that come before s, in City.STATIONS
            // iteration order, so the result depends on that order; the == test stops at s itself.
            for (String k : City.STATIONS.keySet()) {
                if (City.STATIONS.get(k) == s) break;
                if (City.STATIONS.get(k).owner().equals(s.owner())) ownerIdx++;
            }
            // Example: the first and third C08 stations in map order get 0.6 above their block and
            // the second gets 1.3; stations of every other owner always get 0.6.
            double y = Set.of("C07", "C08", "C09", "C10").contains(s.owner())
                    ? (ownerIdx % 2 == 0 ? 0.6 : 1.3) : 0.6;
            // The label id is lbl_ plus the station key, and the +0.5 on x and z centres the label
            // over the block.
            Holograms.define("lbl_" + l[0], new Vec3(p.getX() + 0.5, p.getY() + y, p.getZ() + 0.5),
                    90, 0x90101720, 0.8f, Fx.text(l[1], color));
        }
        // Discovery labels sit higher, at 1.4, with id disc_ plus the discovery id, a magenta
        // heading and the title in pale.
        for (Discovery d : ALL) {
            BlockPos p = d.station().pos();
            Holograms.define("disc_" + d.id(), new Vec3(p.getX() + 0.5, p.getY() + 1.4, p.getZ() + 0.5),
                    140, 0x80101720, 0.75f, Fx.text("DISCOVERY\n", Fx.MAGENTA)
                    .append(Fx.text(d.title() + "\npress the white button below", Fx.PALE)));
        }
    }

    /**
     * Returns null for an unknown id, so callers must check the result.
     */
    public static Discovery byId(String id) {
        for (Discovery d : ALL) if (d.id().equals(id)) return d;
        return null;
    }

    /** Record a find (idempotent): reaction, progress, maybe the kiosk unlock. */
    public static void find(ServerPlayer player, String id) {
        // The loop does not stop at a match, so a duplicate id would be handled twice; an unknown
        // id does nothing at all.
        for (Discovery d : ALL) {
            if (!d.id().equals(id)) continue;
            PlayerProgress p = ProgressStore.player(player.getUUID());
            // A true result is handled as a first find: chime, running count and full text; false
            // means the id was already recorded.
            if (p.discover(id)) {
                Fx.good(player, d.station().pos());
                // The count is read after recording, so a player's third find shows DISCOVERY
                // 3/16.
                Fx.tag(player, "DISCOVERY " + p.discoveryCount() + "/" + ALL.size(),
                        d.title() + ": " + d.text(), Fx.MAGENTA);
                // With >= and short-circuiting, unlockModule is called on every new find from the
                // eighth on, and only its true result sends the REWARD line.
                if (p.discoveryCount() >= KIOSK_AT && p.unlockModule("info_kiosk")) {
                    Fx.tag(player, "REWARD", "8 discoveries: the Info Kiosk plot module is unlocked (BUILD tab).", Fx.MAGENTA);
                }
            } else {
                // A repeat press plays no sound and shows the text again in pale.
                Fx.tag(player, "DISCOVERY", d.title() + " (already recorded): " + d.text(), Fx.PALE);
            }
        }
    }
}
