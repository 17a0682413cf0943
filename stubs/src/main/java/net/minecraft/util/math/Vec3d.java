// Stand-in for Minecraft 1.12.2's Vec3d: an immutable 3D vector.
package net.minecraft.util.math;

public class Vec3d {
    public static final Vec3d field_186680_a = new Vec3d(0, 0, 0);

    public final double field_72450_a;
    public final double field_72448_b;
    public final double field_72449_c;

    public Vec3d(double x, double y, double z) {
        this.field_72450_a = x == -0.0 ? 0.0 : x;
        this.field_72448_b = y == -0.0 ? 0.0 : y;
        this.field_72449_c = z == -0.0 ? 0.0 : z;
    }

    public Vec3d(BlockPos pos) {
        this(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
    }

    public Vec3d func_72441_c(double x, double y, double z) {
        return new Vec3d(field_72450_a + x, field_72448_b + y, field_72449_c + z);
    }

    public Vec3d func_178787_e(Vec3d v) {
        return func_72441_c(v.field_72450_a, v.field_72448_b, v.field_72449_c);
    }

    public Vec3d func_178786_a(double x, double y, double z) {
        return func_72441_c(-x, -y, -z);
    }

    public Vec3d func_178788_d(Vec3d v) {
        return func_178786_a(v.field_72450_a, v.field_72448_b, v.field_72449_c);
    }

    public Vec3d func_186678_a(double factor) {
        return new Vec3d(field_72450_a * factor, field_72448_b * factor, field_72449_c * factor);
    }

    public double func_72430_b(Vec3d v) {
        return field_72450_a * v.field_72450_a + field_72448_b * v.field_72448_b + field_72449_c * v.field_72449_c;
    }

    public Vec3d func_72431_c(Vec3d v) {
        return new Vec3d(field_72448_b * v.field_72449_c - field_72449_c * v.field_72448_b,
                field_72449_c * v.field_72450_a - field_72450_a * v.field_72449_c,
                field_72450_a * v.field_72448_b - field_72448_b * v.field_72450_a);
    }

    public double func_72433_c() {
        return Math.sqrt(func_72430_b(this));
    }

    public Vec3d func_72432_b() {
        double len = func_72433_c();
        return len < 1.0E-4 ? field_186680_a : new Vec3d(field_72450_a / len, field_72448_b / len, field_72449_c / len);
    }

    public double func_72436_e(Vec3d v) {
        double dx = v.field_72450_a - field_72450_a;
        double dy = v.field_72448_b - field_72448_b;
        double dz = v.field_72449_c - field_72449_c;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_186679_c(double x, double y, double z) {
        return func_72436_e(new Vec3d(x, y, z));
    }

    public double func_72438_d(Vec3d v) {
        return Math.sqrt(func_72436_e(v));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vec3d)) return false;
        Vec3d v = (Vec3d) o;
        return Double.compare(v.field_72450_a, field_72450_a) == 0 && Double.compare(v.field_72448_b, field_72448_b) == 0
                && Double.compare(v.field_72449_c, field_72449_c) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(field_72450_a) * 961 + Double.hashCode(field_72448_b) * 31 + Double.hashCode(field_72449_c);
    }

    @Override
    public String toString() {
        return "(" + field_72450_a + ", " + field_72448_b + ", " + field_72449_c + ")";
    }
}
