/*
 * Holds the fixed story texts and turns a player's mission progress into City Log lines. logLine
 * combines the count from fixed with the text from line, and latest picks which mission's line to
 * show. Both counters walk Missions.ALL in order, so only missions listed there are counted,
 * whatever else PlayerProgress records.
 */
package studio.zalvotia.logic;

import java.util.Map;

import studio.zalvotia.state.PlayerProgress;

/**
 * The starting premise and the ending, and the city's log that fills in as
 * districts come back.
 */
public final class Story {
    private Story() {}

    /** The starting premise. */
    public static final String PREMISE =
            "A storm scrambled the programs in AMPERE CITY's machines: the street went dark, doors "
          + "jammed and the Garden Festival was called off. The city needs a maker who thinks like a "
          + "programmer: you.";

    /** The ending. */
    public static final String ENDING =
            "AMPERE CITY is glowing again. I build space. Build yours.";

    /**
     * Immutable map keyed by mission id; an id missing here gives an empty log text rather than an
     * error.
     */
    private static final Map<String, String> LOG = Map.ofEntries(
            Map.entry("C01", "The street lights are back on, and people come out to see the neon again."),
            Map.entry("C02", "The Signal Workshop is open: two keys keep its tools safe."),
            Map.entry("C03", "The delivery drone flies again, rain or shine."),
            Map.entry("C04", "The Neon Cinema's lanterns glow: tonight's film can start."),
            Map.entry("C05", "The delivery robot is charged and back at work."),
            Map.entry("C06", "The metro crossing is calm again: one press, one change."),
            Map.entry("C07", "Parcel Post's door knows its couriers again."),
            Map.entry("C08", "The Testing Yard's crossing lights pass every test: people cross safely."),
            Map.entry("C09", "The cargo lift goes one safe step at a time: the crates reach the top floor."),
            Map.entry("C10", "The Garden Festival has power: the band can play."),
            Map.entry("C11", "The light towers play your show: one routine, two towers."),
            Map.entry("C12", "Your district is on the city map, built and proven by you."));

    public static String line(String missionId) {
        return LOG.getOrDefault(missionId, "");
    }

    /** How many missions this player has completed. */
    public static int fixed(PlayerProgress progress) {
        int count = 0;
        for (Missions.Mission mission : Missions.ALL) {
            if (progress.completed(mission.id())) count++;
        }
        return count;
    }

    /** The id of the last completed mission in mission order (for the log entry). */
    public static String latest(PlayerProgress progress) {
        // Stays empty when nothing is completed; with C01 and C04 done it ends as C04, because
        // later entries in Missions.ALL overwrite earlier ones.
        String latest = "";
        for (Missions.Mission mission : Missions.ALL) {
            if (progress.completed(mission.id())) latest = mission.id();
        }
        return latest;
    }

    /** A full City Log line. */
    public static String logLine(PlayerProgress progress, String missionId) {
        // If Missions.ALL held 12 missions with 3 completed, C03 gives "CITY LOG, 3 of 12 missions
        // done: The delivery drone flies again, rain or shine."; an id with no entry leaves the
        // text after the colon empty.
        return "CITY LOG, " + fixed(progress) + " of " + Missions.ALL.size()
                + " missions done: " + line(missionId);
    }
}
