/*
 * Defines a fixed list of twelve chapter missions as constant records and turns a player's saved
 * progress into a per-mission state. Each mission names at most one prerequisite by id, so the
 * chapters form a chain that state walks in a set order: completion first, then the prerequisite,
 * then whether a test is running, then whether the player has started it. available wraps that
 * check for a live player. It looks up stored progress and, when the mission is still locked,
 * sends the player a message naming the mission to finish first. Running is one server-wide set of
 * mission ids with a test in progress, and state consults it for every player.
 */
package studio.zalvotia.logic;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;

/**
 * Missions: twelve chapters, each teaching one concept, ending with a district you build yourself.
 */
public final class Missions {
    /**
     * Holds only constants and static helpers, so it is never instantiated.
     */
    private Missions() {
    }

    /**
     * Each mission knows its chapter title, its learning concept, and where to go.
     * @param prerequisite The mission that must be completed first, or blank when the mission is open from the start
     */
    public record Mission(String id, String title, String concept, String where, String prerequisite, List<String> hints) {
    }

    /**
     * The opener has an empty prerequisite, so state skips the lock check and C01 is AVAILABLE for
     * a fresh player. Its three hints go from a nudge to the full answer, a pattern every mission
     * follows.
     */
    public static final Mission C01 = new Mission("C01", "Boot the Street", "Sequence: steps run in order",
            "The Lab, Sequencing Room (east side of the street)", "", List.of(
            "Lamps need power before anything else can work.",
            "A signal test needs power too. Which step must come before LIGHTS ON so the lights are safe?",
            "Order: POWER ON, then TEST SIGNAL, then LIGHTS ON. Press each STEP button until it shows that word, then RUN."));
    public static final Mission C02 = new Mission("C02", "Two Keys", "AND: both conditions must be true",
            "The Lab, hall in front of the Signal Workshop door", "C01", List.of(
            "Turn on KEY A only and press TEST. Should a two-key door open now? The table shows what really happened.",
            "OR opens with one key or both; AND needs both. Which one keeps a two-key door safe?",
            "Press GATE until it shows AND, then TEST all four rows: none, A only, B only, both."));
    public static final Mission C03 = new Mission("C03", "Choose a Route", "IF / ELSE: a sensor picks one of two paths",
            "The Lab upstairs, Branching Lab (stairs at the back of the Sequencing Room)", "C02", List.of(
            "The parcel is paper. On the open SKY route, rain soaks it.",
            "When it is clear, the COVERED route is too slow for the 5-second delivery window.",
            "IF RAIN THEN COVERED, ELSE SKY. Test with the WEATHER TEST lever in both positions."));
    /**
     * The hint arithmetic has to hold: LANTERNS EACH TIME times REPEAT must give 12, so 3 x 4, 4 x
     * 3 and 2 x 6 each light the wall exactly.
     */
    public static final Mission C04 = new Mission("C04", "Lantern Loop", "Loop: REPEAT a step a set number of times",
            "Neon Cinema on Circuit Avenue (west side), the light desk at the back of the Screen Hall", "C03", List.of(
            "Count the lanterns on the wall: 12. Every trip round the loop lights the same number of them.",
            "REPEAT x LANTERNS EACH TIME must make exactly 12. Too many trips run off the end of the wall; too few leave lanterns dark.",
            "LANTERNS EACH TIME 3 and REPEAT 4 (4 and 3, or 2 and 6, work too). Then press RUN."));
    /**
     * With FAST charging the readings step 2, 4, 6, 8. An EQUAL 7 rule therefore never fires,
     * while IS AT LEAST 7 (or IS MORE THAN 6) first fires at 8.
     */
    public static final Mission C05 = new Mission("C05", "Charge Counter", "Variable and threshold: act when a number is big enough",
            "Robot Works on Circuit Avenue (west side, north of the cinema), the Charging Bay behind the showroom", "C04", List.of(
            "Watch the charge bar: the SLOW charger adds 1 unit every second, the FAST charger adds 2.",
            "With FAST charging the charge goes 2, 4, 6, 8: is it ever EQUAL to 7? The gate must open at the first reading that is enough.",
            "RULE: IS AT LEAST, NUMBER: 7 (IS MORE THAN 6 works too). START with the FAST CHARGER lever off, then on."));
    public static final Mission C06 = new Mission("C06", "Quiet Crossing", "Event: react once, at the moment something happens",
            "Metro Station on Circuit Avenue (east side, north of Plaza West), the crossing desk inside the door", "C05", List.of(
            "Run TEST 1 PRESS and watch the light: WHILE DOWN keeps checking the button and changes the light every time it sees it down.",
            "ON PRESS reacts once, when the button goes down: that is an event. But 3 quick taps are 3 events: a COOLDOWN ignores presses that come too soon after a change.",
            "LISTEN: ON PRESS and COOLDOWN: 1 s (3 s works too). Then run all three tests."));
    public static final Mission C07 = new Mission("C07", "Signal Relay", "Input, processing, output: a sensor, a rule, a result",
            "Parcel Post in the Neon Exchange (west of the Arrival Hall, on Exchange Lane), the relay desk in the Sorting Hall", "C06",
            List.of(
            "Which part knows that someone is at the door? A light sensor knows day or night, a scale knows about parcels.",
            "PROCESS changes the signal: PASS ON keeps it, FLIP turns ON into OFF, WAIT 3 s makes it late. Should the door open late, or the wrong way round?",
            "INPUT: MOTION PAD, PROCESS: PASS ON, OUTPUT: OPEN DOOR. Then press TEST."));
    public static final Mission C08 = new Mission("C08", "Find the Fault", "Debugging: test, compare EXPECTED with OBSERVED, fix",
            "Testing Yard on Foundry Row (east of AMPERE TOWER), the debug desk in the Test Workshop", "C07", List.of(
            "Run the tests and read the first difference: EXPECTED is what should happen, OBSERVED is what really happened, and the board names the line. (AMBER means yellow.)",
            "Two things are wrong: walkers get green before the cars stop (look at lines 5 and 6), and their green is too short (line 7).",
            "Line 5: CARS RED. Line 6: WALK GREEN. Line 7: WAIT 3 s. Then RUN TESTS."));
    public static final Mission C09 = new Mission("C09", "Lift Controller",
            "State machine: one state at a time; an event moves it to the next",
            "Lift Works on Foundry Row (west of AMPERE TOWER), the control room behind the showroom", "C08", List.of(
            "A lift is always in exactly one state. Each arrow needs one event: the moment that moves the lift to the next state. When should a waiting lift get ready?",
            "Safety first: it may only MOVE once the DOORS ARE SHUT, and only open when the FLOOR IS REACHED.",
            "WHEN 1: BUTTON PRESSED. WHEN 2: DOORS SHUT. WHEN 3: FLOOR REACHED. WHEN 4: 3 s PASSED. Then press TEST."));
    /**
     * The budget hints rely on a supply of 12 units with 8 already used by the two MUST loads.
     * That leaves 12 - 8 = 4, so exactly one nice-to-have fits.
     */
    public static final Mission C10 = new Mission("C10", "Garden Budget", "Budget: choose what fits in a fixed supply",
            "Power House in the Power Gardens (south of the stage), the switchboard in the Control Hall", "C09", List.of(
            "Add the numbers: the two MUST loads already use 8 of the 12 units.",
            "12 - 8 = 4 units are left. Which nice-to-have fits in 4? Two of them together would be too much.",
            "STAGE SCREENS, STAGE SOUND and LASER BEAMS (or FOUNTAIN, or FESTIVAL LIGHTS). Then SWITCH ON."));
    public static final Mission C11 = new Mission("C11", "Package a Function",
            "Function: write a routine once, then CALL it for every place that needs it",
            "Show Booth in the Power Gardens (behind the festival audience, east of the Power House), the lighting desk", "C10", List.of(
            "MAIN is the list of jobs. SHOW is a routine: three steps written once. Each CALL in MAIN plays SHOW on one tower. Which towers does MAIN call?",
            "Set STEP 1, 2 and 3 of SHOW to the colours on the board, and turn on CALL A and CALL B: one routine, two towers.",
            "STEP 1 RED, STEP 2 CYAN, STEP 3 RED, CALL A and CALL B on, then RUN. In round 2 change only STEP 3 to GREEN and RUN again: SHOW changes in one place."));
    /**
     * Its prerequisite is C10, so the district plot opens as soon as Garden Budget is complete,
     * alongside C11.
     */
    public static final Mission C12 = new Mission("C12", "Build Your District",
            "Program: an EVENT, a CONDITION and a SEQUENCE, built by you",
            "Your plot behind the Maker Hall: the District Controller stands at the plot entry, east of the path (or M > BUILD > PROVE)", "C10", List.of(
            "Your button press is the EVENT. Checking your KEY is the CONDITION: the lamps light only IF the key is ON. Lamps lighting one after another make the SEQUENCE.",
            "Wire your BUTTON with redstone dust to the KEY GATE's left side (IN). From the torch on its front (OUT), run dust straight out, then to the left end of a LAMP CHAIN (or your own repeaters and lamps). The example by the controller works: try it, then copy it.",
            "Press PROVE IT. Proof 1: key ON, press your button: the lamps light one by one. Proof 2: key OFF, press it again: no lamp should light."));

    /**
     * This fixes the chapter order for any code that iterates missions. byId scans it in this
     * order, so an id missing from this list is unknown to byId.
     */
    public static final List<Mission> ALL = List.of(C01, C02, C03, C04, C05, C06, C07, C08, C09, C10, C11, C12);

    /**
     * Linear search over the twelve entries with exact id comparison. It returns null for an
     * unknown id, including the empty prerequisite of C01, so callers should look up only
     * non-blank ids.
     */
    public static Mission byId(String id) {
        for (Mission mission : ALL) {
            if (mission.id().equals(id)) {
                return mission;
            }
        }
        return null;
    }

    /** Reads progress and running tests to return the chapter's current condition. */
    public static PlayerProgress.MissionState state(PlayerProgress progress, Mission mission) {
        // Completion is checked first, so a finished mission stays COMPLETED even when its
        // prerequisite is not recorded as complete.
        if (progress.completed(mission.id())) {
            return PlayerProgress.MissionState.COMPLETED;
        }
        // A blank prerequisite means the mission is open from the start; otherwise an unfinished
        // prerequisite locks it. Example: C03 while C02 is not completed gives UNAVAILABLE, even
        // if the player had started C03.
        if (!mission.prerequisite().isEmpty() && !progress.completed(mission.prerequisite())) {
            return PlayerProgress.MissionState.UNAVAILABLE;
        }
        // A running test is reported only once the mission is unlocked and not yet complete. It
        // comes from the shared Running set, so it reads the same for every player.
        if (Running.isTesting(mission.id())) {
            return PlayerProgress.MissionState.TESTING;
        }
        // Started but not finished gives ACTIVE; unlocked and never started gives AVAILABLE.
        return progress.started(mission.id()) ? PlayerProgress.MissionState.ACTIVE : PlayerProgress.MissionState.AVAILABLE;
    }

    /** Permits the mission only when its prerequisite is complete; otherwise tells the player which mission to finish first. */
    public static boolean available(ServerPlayer player, Mission mission) {
        // Progress is looked up by the player's UUID.
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        // Every state except UNAVAILABLE, including COMPLETED and TESTING, counts as allowed, so
        // replaying a finished mission passes without a message.
        if (state(progress, mission) != PlayerProgress.MissionState.UNAVAILABLE) {
            return true;
        }
        // This line is reached only for a locked mission, and state returns UNAVAILABLE only for a
        // non-blank prerequisite, so the id looked up here is never blank.
        Mission before = byId(mission.prerequisite());
        // The message is built from the prerequisite's title and id. For C02 it reads "Not yet:
        // finish Boot the Street (C01) first. Press M for your objective."
        Fx.tag(player, mission.id(), "Not yet: finish " + before.title() + " (" + mission.prerequisite()
                + ") first. Press M for your objective.", Fx.WARN);
        return false;
    }

    /** Ids of the missions whose test is running right now. */
    public static final class Running {
        /**
         * Static and shared across all players and missions. Because it is a set, beginning the
         * same id twice leaves one entry, and a single end removes it.
         */
        private static final Set<String> TESTING = new HashSet<>();

        public static boolean isTesting(String id) {
            return TESTING.contains(id);
        }

        public static void begin(String id) {
            TESTING.add(id);
        }

        public static void end(String id) {
            TESTING.remove(id);
        }

        /**
         * Drops every running test at once.
         */
        public static void clear() {
            TESTING.clear();
        }
    }
}
