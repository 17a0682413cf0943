// Stand-in for Minecraft 1.12.2's MathHelper: only what the mod calls.
package net.minecraft.util.math;

/**
 * Floors, ceilings, clamps, interpolation and degree wrapping in plain java.lang.Math terms.
 */
public class MathHelper {
    public static float func_76126_a(float value) {
        // Exact Math.sin, where Minecraft reads a precomputed table, so results can differ
        // slightly; func_76134_b does the same with cosine.
        return (float) Math.sin(value);
    }

    public static float func_76134_b(float value) {
        return (float) Math.cos(value);
    }

    public static float func_76129_c(float value) {
        return func_76133_a(value);
    }

    public static float func_76133_a(double value) {
        return (float) Math.sqrt(value);
    }

    public static int func_76141_d(float value) {
        return func_76128_c(value);
    }

    public static int func_76128_c(double value) {
        return (int) Math.floor(value);
    }

    public static long func_76124_d(double value) {
        return (long) Math.floor(value);
    }

    public static int func_76123_f(float value) {
        return func_76143_f(value);
    }

    public static int func_76143_f(double value) {
        return (int) Math.ceil(value);
    }

    public static float func_76135_e(float value) {
        return Math.abs(value);
    }

    public static int func_76125_a(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float func_76131_a(float value, float min, float max) {
        return (float) func_151237_a(value, min, max);
    }

    public static double func_151237_a(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Wraps an angle in degrees into [-180, 180); the float form of func_76138_g. */
    public static float func_76142_g(float value) {
        return (float) func_76138_g(value);
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static double func_76138_g(double value) {
        value %= 360.0;
        if (value >= 180.0) value -= 360.0;
        if (value < -180.0) value += 360.0;
        return value;
    }

    public static double func_151238_b(double a, double b, double t) {
        return t < 0 ? a : t > 1 ? b : a + (b - a) * t;
    }

    public static double func_151235_d(double a, double b, double t) {
        return a + t * (b - a);
    }
}
