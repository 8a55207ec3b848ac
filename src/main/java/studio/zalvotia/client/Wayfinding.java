/*
 * Shows particle guidance toward the objective held in ClientState. Each call to tick advances a
 * static counter once the early guards pass, and only every EVERY-th call emits particles.
 * Emission also needs the HUD preference on, an objective with coordinates, no open screen and a
 * player who has not arrived. Horizontal distances over FAR use trail and nearer ones use points,
 * with one particle spawned per returned coordinate. The counter is the only shared state, and
 * tick / EVERY feeds both builders as a phase so the pattern shifts on each emission.
 */
package studio.zalvotia.client;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;

/**
 * Particle guidance toward the current objective: beyond {@link #FAR} a short
 * dotted trail from the player toward the target, closer in a small marker
 * above the target point.
 */
public final class Wayfinding {
    /**
     * FAR is the horizontal distance in blocks that switches from marker to trail, EVERY is the
     * number of counted calls between emissions, and COLUMN bounds the column height in points.
     */
    public static final int FAR = 24, EVERY = 8, COLUMN = 44;
    private static int tick;
    private Wayfinding() { }

    static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null || mc.isPaused() || !ClientState.has() || !ClientState.ready()) return;
        // The counter only advances after the guards above pass, so pauses do not consume phases;
        // with EVERY at 8, counts 8, 16 and 24 emit with phases 1, 2 and 3.
        if (++tick % EVERY != 0) return;
        // The HUD preference counts as on when it is absent.
        if (!ClientState.boolOf(ClientState.objectOf("prefs"), "hud", true)) return;
        JsonObject o = ClientState.objectOf("objective");
        if (!o.has("tx")) return;
        if (ClientState.boolOf("buildMode", false)
                && "YOUR PLOT".equals(ClientState.string(o, "place", ""))) return;

        // X and z get +0.5 to aim at the block centre; ty is used as is and falls back to 64.
        double tx = ClientState.intOf(o, "tx", 0) + 0.5;
        double ty = ClientState.intOf(o, "ty", 64);
        double tz = ClientState.intOf(o, "tz", 0) + 0.5;
        double dx = tx - mc.player.getX(), dz = tz - mc.player.getZ();
        // Distance is horizontal only; height matters only for the arrival check below.
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Arrival needs both conditions, so a target 2 blocks away but 4 blocks below still gets
        // guidance.
        if (dist < 2.5 && Math.abs(ty - mc.player.getY()) < 3) return;

        boolean reduce = ClientState.boolOf(ClientState.objectOf("prefs"), "reducedMotion", false);
        if (mc.gui.screen() != null) return;
        if (dist > FAR) {
            if (mc.player.isPassenger()) return;
            for (double[] point : trail(mc.player.getX(), mc.player.getY(), mc.player.getZ(), tx, tz, tick / EVERY)) {
                // Tests the block at dot height +0.5 and the one above it; the first dot inside
                // something collidable ends the trail and drops every dot beyond it.
                BlockPos pos = BlockPos.containing(point[0], point[1] + 0.5, point[2]);
                if (!mc.level.getBlockState(pos).getCollisionShape(mc.level, pos).isEmpty()
                        || !mc.level.getBlockState(pos.above()).getCollisionShape(mc.level, pos.above()).isEmpty()) break;
                // Reduced motion gives zero upward speed, so the particles hang still.
                mc.level.addParticle(ParticleTypes.WAX_ON, true, true, point[0], point[1], point[2], 0, reduce ? 0 : 0.01, 0);
            }
        } else {
            for (double[] point : points(tx, ty, tz, dist, tick / EVERY)) {
                mc.level.addParticle(ParticleTypes.WAX_ON, true, true, point[0], point[1], point[2], 0, reduce ? 0 : 0.02, 0);
            }
        }
    }

    /** Up to five dotted horizontal hops toward the target, stopping two blocks short of it. */
    public static List<double[]> trail(double x, double y, double z, double tx, double tz, int phase) {
        List<double[]> out = new ArrayList<>();
        double dx = tx - x, dz = tz - z, len = Math.sqrt(dx * dx + dz * dz);
        // A player standing on the target's column gets an empty list, which also avoids dividing
        // by zero below.
        if (len < 1.0e-6) return out;
        dx /= len;
        dz /= len;
        // The offset cycles 0, 1, 2 with the phase, so dots creep forward one block per emission
        // and jump back every third.
        double offset = (phase % 3) * 1.0;
        for (int step = 0; step < 5; step++) {
            double d = 3d + step * 3d + offset;
            // Dots stop two blocks short: with len 10 the cut is 8, so offset 0 gives 3 and 6
            // before 9 breaks; len 20 with offset 2 gives 5, 8, 11, 14, 17.
            if (d > len - 2.0) break;
            out.add(new double[] { x + dx * d, y + 0.15, z + dz * d });
        }
        return out;
    }

    /** A rising column of points when far, otherwise a small cross-shaped marker above the target. */
    public static List<double[]> points(double x, double y, double z, double dist, int phase) {
        List<double[]> out = new ArrayList<>();
        if (dist > FAR) {
            // i runs 0 to 42 in steps of 2, giving 22 points from y+3 upward, all raised one block
            // on odd phases.
            for (int i = 0; i < COLUMN; i += 2) out.add(new double[] { x, y + 3 + i + phase % 2, z });
        } else {
            // Two stacked points above the target, then four at ±0.35 on x and z at 2.45 form the
            // cross.
            out.add(new double[] { x, y + 1.7, z });
            out.add(new double[] { x, y + 2.2, z });
            for (double[] side : new double[][] { { .35, 0 }, { -.35, 0 }, { 0, .35 }, { 0, -.35 } }) {
                out.add(new double[] { x + side[0], y + 2.45, z + side[1] });
            }
        }
        return out;
    }
}
