// Stand-in for Minecraft 1.12.2's AxisAlignedBB: an immutable box.
package net.minecraft.util.math;

import net.minecraft.util.EnumFacing;

/**
 * Keeps min and max corners, sorted in the constructor, and answers each transform with a new box.
 */
public class AxisAlignedBB {
    public final double field_72340_a;
    public final double field_72338_b;
    public final double field_72339_c;
    public final double field_72336_d;
    public final double field_72337_e;
    public final double field_72334_f;

    public AxisAlignedBB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_72340_a = Math.min(x1, x2);
        this.field_72338_b = Math.min(y1, y2);
        this.field_72339_c = Math.min(z1, z2);
        this.field_72336_d = Math.max(x1, x2);
        this.field_72337_e = Math.max(y1, y2);
        this.field_72334_f = Math.max(z1, z2);
    }

    /** The unit box of one block. */
    public AxisAlignedBB(BlockPos pos) {
        this(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
                pos.func_177958_n() + 1, pos.func_177956_o() + 1, pos.func_177952_p() + 1);
    }

    public AxisAlignedBB(BlockPos a, BlockPos b) {
        this(a.func_177958_n(), a.func_177956_o(), a.func_177952_p(), b.func_177958_n(), b.func_177956_o(), b.func_177952_p());
    }

    public AxisAlignedBB(Vec3d a, Vec3d b) {
        this(a.field_72450_a, a.field_72448_b, a.field_72449_c, b.field_72450_a, b.field_72448_b, b.field_72449_c);
    }

    public AxisAlignedBB func_72317_d(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a + x, field_72338_b + y, field_72339_c + z,
                field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }

    public AxisAlignedBB func_186670_a(BlockPos pos) {
        return func_72317_d(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    /** Grows the box by the given amounts on both sides of each axis. */
    public AxisAlignedBB func_72314_b(double x, double y, double z) {
        return new AxisAlignedBB(field_72340_a - x, field_72338_b - y, field_72339_c - z,
                field_72336_d + x, field_72337_e + y, field_72334_f + z);
    }

    public AxisAlignedBB func_186662_g(double value) {
        return func_72314_b(value, value, value);
    }

    /** Stretches the box in the direction of each amount (negative stretches the min side). */
    public AxisAlignedBB func_72321_a(double x, double y, double z) {
        double x0 = field_72340_a, y0 = field_72338_b, z0 = field_72339_c;
        double x1 = field_72336_d, y1 = field_72337_e, z1 = field_72334_f;
        if (x < 0) x0 += x; else x1 += x;
        if (y < 0) y0 += y; else y1 += y;
        if (z < 0) z0 += z; else z1 += z;
        return new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
    }

    public AxisAlignedBB func_111270_a(AxisAlignedBB o) {
        return new AxisAlignedBB(Math.min(field_72340_a, o.field_72340_a), Math.min(field_72338_b, o.field_72338_b),
                Math.min(field_72339_c, o.field_72339_c), Math.max(field_72336_d, o.field_72336_d),
                Math.max(field_72337_e, o.field_72337_e), Math.max(field_72334_f, o.field_72334_f));
    }

    public boolean func_72326_a(AxisAlignedBB o) {
        return field_72340_a < o.field_72336_d && field_72336_d > o.field_72340_a
                && field_72338_b < o.field_72337_e && field_72337_e > o.field_72338_b
                && field_72339_c < o.field_72334_f && field_72334_f > o.field_72339_c;
    }

    public boolean func_72318_a(Vec3d v) {
        return v.field_72450_a > field_72340_a && v.field_72450_a < field_72336_d
                && v.field_72448_b > field_72338_b && v.field_72448_b < field_72337_e
                && v.field_72449_c > field_72339_c && v.field_72449_c < field_72334_f;
    }

    public Vec3d func_189972_c() {
        return new Vec3d((field_72340_a + field_72336_d) / 2, (field_72338_b + field_72337_e) / 2,
                (field_72339_c + field_72334_f) / 2);
    }

    /** Where the segment from a to b first enters the box, with the face it crosses; null if it misses. */
    public RayTraceResult func_72327_a(Vec3d a, Vec3d b) {
        double[] from = {a.field_72450_a, a.field_72448_b, a.field_72449_c};
        double[] d = {b.field_72450_a - from[0], b.field_72448_b - from[1], b.field_72449_c - from[2]};
        double[] lo = {field_72340_a, field_72338_b, field_72339_c};
        double[] hi = {field_72336_d, field_72337_e, field_72334_f};
        EnumFacing[][] faces = {{EnumFacing.WEST, EnumFacing.EAST}, {EnumFacing.DOWN, EnumFacing.UP},
                {EnumFacing.NORTH, EnumFacing.SOUTH}};
        double tMin = 0, tMax = 1;
        EnumFacing side = null;
        EnumFacing exit = null;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1.0E-7) {
                if (from[i] < lo[i] || from[i] > hi[i]) return null;
                continue;
            }
            double t1 = (lo[i] - from[i]) / d[i];
            double t2 = (hi[i] - from[i]) / d[i];
            EnumFacing f = faces[i][0];
            EnumFacing g = faces[i][1];
            if (t1 > t2) {
                double t = t1;
                t1 = t2;
                t2 = t;
                f = faces[i][1];
                g = faces[i][0];
            }
            if (t1 > tMin) {
                tMin = t1;
                side = f;
            }
            if (t2 < tMax) {
                tMax = t2;
                exit = g;
            }
            if (tMin > tMax) return null;
        }
        if (side == null) {
            // The segment starts inside: the hit is where it leaves the box.
            if (exit == null) return null;
            side = exit;
            tMin = tMax;
        }
        Vec3d hit = new Vec3d(from[0] + d[0] * tMin, from[1] + d[1] * tMin, from[2] + d[2] * tMin);
        return new RayTraceResult(hit, side, BlockPos.field_177992_a);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AxisAlignedBB)) return false;
        AxisAlignedBB b = (AxisAlignedBB) o;
        // Compares with ==, so 0.0 and -0.0 match and NaN never does; Minecraft compares each
        // coordinate with Double.compare, where the opposite holds.
        return b.field_72340_a == field_72340_a && b.field_72338_b == field_72338_b && b.field_72339_c == field_72339_c
                && b.field_72336_d == field_72336_d && b.field_72337_e == field_72337_e && b.field_72334_f == field_72334_f;
    }

    @Override
    public int hashCode() {
        double[] v = {field_72340_a, field_72338_b, field_72339_c, field_72336_d, field_72337_e, field_72334_f};
        return java.util.Arrays.hashCode(v);
    }

    @Override
    public String toString() {
        return "box[" + field_72340_a + ", " + field_72338_b + ", " + field_72339_c + " -> "
                + field_72336_d + ", " + field_72337_e + ", " + field_72334_f + "]";
    }
}
