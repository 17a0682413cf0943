/*
 * Holds one floating display's placement and look: position, a unit rotation quaternion, per-axis
 * scale, an item key and view settings. It also provides the quaternion math that converts
 * rotations to and from yaw/pitch/roll angles. normalize() brings the fields back into the ranges
 * the rest of the code relies on. The static helpers all pass quaternions as [x, y, z, w] arrays.
 */
package com.drararia.display;

/**
 * A block/item rendered as a floating display via server->client packet,
 * transformed like vanilla block_display entities (translation + rotation + scale):
 * arbitrary position, free rotation and arbitrary size.
 */
public class Display {
    public String id = "";
    public String name = "";
    public int dim;
    public double x, y, z;
    /** rotation quaternion */
    public double qx, qy, qz, qw = 1;
    /** per-axis scale */
    public double sx = 1, sy = 1, sz = 1;
    /** registry key with meta: minecraft:grass@0 */
    public String item = "minecraft:grass@0";
    /**
     * The editor offers the values "auto", "block" and "item"; normalize() only replaces null and
     * does not check the value.
     */
    public String mode = "auto";
    public boolean glow;
    /** degrees per second around world up (0 = static) */
    public double spin;
    public double viewDistance = 96;

    /**
     * Called after loading, creating, restoring and resizing, so every stored display keeps a unit
     * quaternion and bounded scale and view distance.
     */
    public void normalize() {
        if (name == null) name = "";
        if (item == null || item.isEmpty()) item = "minecraft:stone@0";
        if (mode == null) mode = "auto";
        double l = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
        // A near-zero quaternion has no direction, so it becomes the identity; otherwise each
        // component is divided by the length, e.g. (0,0,0,2) becomes (0,0,0,1).
        if (l < 1.0E-6) { qx = qy = qz = 0; qw = 1; } else { qx /= l; qy /= l; qz /= l; qw /= l; }
        sx = clamp(sx); sy = clamp(sy); sz = clamp(sz);
        viewDistance = Math.max(8, Math.min(512, viewDistance));
    }

    /**
     * NaN becomes 1; other values are limited to [0.01, 64], e.g. 100 gives 64 and 0 gives 0.01.
     */
    private static double clamp(double v) { return Double.isNaN(v) ? 1 : Math.max(0.01, Math.min(64.0, v)); }

    /* Euler (yaw around world-up, pitch, roll) <-> quaternion math for a friendly UI. */

    public static double[] fromEuler(double yawDeg, double pitchDeg, double rollDeg) {
        double[] y = axis(0, 1, 0, Math.toRadians(yawDeg));
        double[] xq = axis(1, 0, 0, Math.toRadians(pitchDeg));
        double[] z = axis(0, 0, 1, Math.toRadians(rollDeg));
        return mul(mul(y, xq), z);
    }

    /**
     * Reverses fromEuler using entries of the rotation matrix; e.g. (0, 0.7071, 0, 0.7071) gives
     * m02=1 and m22=0, so yaw is atan2(1,0)=90, while pitch and roll are 0.
     */
    public static double[] toEuler(double qx, double qy, double qz, double qw) {
        double m02 = 2 * (qx * qz + qw * qy);
        double m12 = 2 * (qy * qz - qw * qx);
        double m22 = 1 - 2 * (qx * qx + qy * qy);
        double m10 = 2 * (qx * qy + qw * qz);
        double m11 = 1 - 2 * (qx * qx + qz * qz);
        double m00 = 1 - 2 * (qy * qy + qz * qz);
        double m20 = 2 * (qx * qz - qw * qy);
        // Clamping stops rounding error from pushing the asin argument outside [-1, 1], where it
        // would return NaN.
        double pitch = Math.asin(Math.max(-1, Math.min(1, -m12)));
        double yaw, roll;
        if (Math.abs(m12) < 0.9999) { yaw = Math.atan2(m02, m22); roll = Math.atan2(m10, m11); }
        else { yaw = Math.atan2(-m20, m00); roll = 0; }
        return new double[]{Math.toDegrees(yaw), Math.toDegrees(pitch), Math.toDegrees(roll)};
    }

    /**
     * The axis is scaled to unit length; a zero axis skips the division and gives (0, 0, 0,
     * cos(rad/2)).
     */
    public static double[] axis(double ax, double ay, double az, double rad) {
        double l = Math.sqrt(ax * ax + ay * ay + az * az);
        double s = Math.sin(rad / 2) / (l < 1.0E-9 ? 1 : l);
        return new double[]{ax * s, ay * s, az * s, Math.cos(rad / 2)};
    }

    /**
     * Hamilton product a·b in [x, y, z, w] layout; order matters, since the result rotates by b
     * first, then by a.
     */
    public static double[] mul(double[] a, double[] b) {
        return new double[]{
                a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]
        };
    }
}
