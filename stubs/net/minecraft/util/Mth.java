/* Stand-in for Minecraft's Mth: the few maths helpers the mod calls. */
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }
    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : Math.min(v, hi); }
    public static int clamp(int v, int lo, int hi) { return v < lo ? lo : Math.min(v, hi); }

    /** Wraps an angle into [-180, 180). */
    public static float wrapDegrees(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    public static double wrapDegrees(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** Moves from a toward b by t along the shorter way round. */
    public static float rotLerp(float t, float a, float b) { return a + t * wrapDegrees(b - a); }
}
