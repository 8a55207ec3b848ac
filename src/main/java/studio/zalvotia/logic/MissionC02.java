/*
 * Keeps a shared truth table for a two-key door. press either toggles the gate between OR and AND,
 * which clears the table, or tests the current pair of levers, records the door result in one of
 * four rows and repaints the table hologram. A test that opens the door with a single key is
 * reported as unsafe. Once AND is set and the rows read shut, shut, shut, open, the mission
 * completes, the workshop flag is saved and the door opens. The gate and rows are static and
 * shared by every player, and reset clears them on server stop.
 */
package studio.zalvotia.logic;

import java.util.Arrays;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import studio.zalvotia.state.PlayerProgress;
import studio.zalvotia.state.ProgressStore;
import studio.zalvotia.world.City;

/**
 * C02 Two Keys: test the key combinations, read the truth table, and set the GATE button to AND.
 *
 * <p><b>Authoritative.</b> The table lives here and the verdict is computed here from the two
 * key levers in the room.</p>
 */
public final class MissionC02 {
    private MissionC02() {}

    /**
     * false means OR, which is the value at load and after reset.
     */
    private static boolean and;
    /** -1 untested, otherwise the door state for [00,10,01,11]. */
    private static final int[] rows = { -1, -1, -1, -1 };

    public static void register() {
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        Holograms.define("c02_title", new Vec3(22.5, 68.6, -67.6), 260, 0x00000000, 1.0f,
                Fx.text("C02  TWO KEYS", Fx.CYAN).append(Fx.text(
                        "\nKEY A = staff pass, KEY B = safety check.\nThe door must need BOTH.", Fx.PALE)));
        Holograms.define("c02_table", new Vec3(22.5, 66.4, -67.6), 200, 0x80101720, 0.7f, table());
    }

    /**
     * Rows print in index order 00, 10, 01, 11, and only row 3 has OPEN as its goal. Untested rows
     * are grey and show no MATCH column.
     */
    private static MutableComponent table() {
        var text = Fx.text("GATE: " + (and ? "AND" : "OR") + "\n", and ? Fx.CYAN : Fx.AMBER)
                .append(Fx.text(" A    B    DOOR    GOAL   MATCH\n", 0x8899AA));
        String[] inputs = { "off  off", "ON   off", "off  ON ", "ON   ON " };
        for (int i = 0; i < 4; i++) {
            String door = rows[i] < 0 ? "  ?    " : rows[i] == 1 ? "  OPEN " : "  shut ";
            boolean wantsAnd = i == 3;
            // For example, row 1 (A on, B off) with the door open: wantsAnd is false, rows[1] is
            // 1, so ok is false and the row shows "NO" in red.
            boolean ok = rows[i] >= 0 && wantsAnd == (rows[i] == 1);
            String result = (wantsAnd ? "  OPEN" : "  shut") + (rows[i] < 0 ? "" : ok ? "   yes" : "   NO");
            text.append(Fx.text(inputs[i] + door + result + (i < 3 ? "\n" : ""),
                    rows[i] < 0 ? 0x8899AA : ok ? Fx.OK : Fx.WARN));
        }
        return text;
    }

    public static void press(ServerPlayer player, City.Station s, ServerLevel level) {
        if (!Missions.available(player, Missions.C02)) return;
        PlayerProgress progress = ProgressStore.player(player.getUUID());
        progress.setActive("C02");
        if (s == City.C02_GATE) {
            and = !and;
            Arrays.fill(rows, -1);                      // a new gate invalidates the whole table
            Holograms.set("c02_table", table());
            Fx.click(player, s.pos());
            Fx.bar(player, "Gate set to " + (and ? "AND (door needs both keys)"
                    : "OR (door opens with one key or both)") + ". Table cleared.", Fx.CYAN);
            return;
        }
        // Any other station is ignored.
        if (s != City.C02_TEST) return;

        boolean a = CityState.leverOn(level, City.C02_KEY_A.pos());
        boolean b = CityState.leverOn(level, City.C02_KEY_B.pos());
        boolean door = and ? (a && b) : (a || b);
        // A adds 1 and B adds 2, so A alone is row 1 and B alone is row 2, which matches the order
        // of the table's inputs.
        int key = (a ? 1 : 0) + (b ? 2 : 0);
        rows[key] = door ? 1 : 0;
        progress.addAttempt("C02");

        // Until C02 is passed the door follows each test result.
        if (!progress.completed("C02")) CityState.setDoor(level, door);
        Holograms.set("c02_table", table());
        String keys = (a ? "A on" : "A off") + ", " + (b ? "B on" : "B off");

        // Under AND this never happens, so it fires only with OR and exactly one key. The row and
        // the attempt have already been recorded before the return.
        if (door && (!a || !b)) {
            // A two-key door that opens with one key is UNSAFE, in either gate setting.
            progress.setTrace("C02", "UNSAFE: the door opened with only one key ("
                    + keys + ") using " + (and ? "AND" : "OR") + ".");
            Fx.tag(player, "C02", "UNSAFE: with " + keys + " the door OPENED. A two-key door must "
                    + "stay shut unless both keys are on. Try changing the GATE.", Fx.WARN);
            Fx.bad(player, s.pos());
            return;
        }

        Fx.good(player, s.pos());
        // Needs the AND gate and all four rows holding their exact expected values. Toggling the
        // gate clears the rows, so all four must be tested after AND is chosen.
        boolean allAnd = and && rows[0] == 0 && rows[1] == 0 && rows[2] == 0 && rows[3] == 1;
        int rowsLeft = 0;
        for (int r : rows) if (r < 0) rowsLeft++;
        Fx.bar(player, keys + "  ->  door " + (door ? "OPEN" : "shut")
                + (rowsLeft > 0 ? "      " + rowsLeft + " more to test" : ""),
                door ? Fx.OK : Fx.PALE);

        // Until AND is verified, the trace shows how many rows are tested.
        if (!allAnd) progress.setTrace("C02", (and ? "AND" : "OR") + " gate: "
                + (4 - rowsLeft) + " of 4 rows tested.");

        // Runs once; after completion, verified tables set no trace at all.
        if (allAnd && !progress.completed("C02")) {
            progress.complete("C02");
            progress.setTrace("C02", "AND verified on all four rows; the door opens only "
                    + "with both keys.");
            ProgressStore.world().addProperty("workshopOpen", true);
            ProgressStore.markDirty();
            // The door stays open, since test results stop moving it once C02 is completed.
            CityState.setDoor(level, true);
            if (progress.grant("c02_complete")) {
                Reward.mission(player, Missions.C02, "Both keys needed: that is AND.",
                        "Sensor Pad, Lever Post and Key Gate modules (M > BUILD)", s.pos());
                Fx.tag(player, "UNLOCKED", "Signal Workshop open. Plot modules: Sensor Pad, Lever "
                        + "Post, Key Gate. Next: the Bike Garage.", Fx.CYAN);
                progress.unlockModule("sensor_pad");
                progress.unlockModule("lever_post");
                progress.unlockModule("key_gate");
            }
        }
    }

    public static boolean gateIsAnd() { return and; }
    /**
     * Returns a copy of the shared rows.
     */
    public static int[] rows() { return rows.clone(); }

    /**
     * Clears the fields only; the table hologram keeps its last text until the next repaint.
     */
    public static void reset() {
        and = false;
        Arrays.fill(rows, -1);
    }

    /** The current truth table as text. */
    static Component tableText() {
        return table();
    }
}
