// Stand-in for Minecraft 1.12.2's BlockPos: an immutable block position (MutableBlockPos can move).
package net.minecraft.util.math;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import net.minecraft.entity.Entity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Rotation;

/**
 * Positions order by y, then z, then x, and pack into one long as 26 bits of x, 12 of y and 26 of
 * z; MutableBlockPos moves by rewriting the inherited fields, and since its func_185334_h copies
 * while the base one returns this, zero offsets on a mutable position still give a separate
 * BlockPos.
 */
public class BlockPos implements Comparable<BlockPos> {
    public static final BlockPos field_177992_a = new BlockPos(0, 0, 0);

    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;
    private static final long XZ_MASK = (1L << XZ_BITS) - 1;
    private static final long Y_MASK = (1L << Y_BITS) - 1;

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos(double x, double y, double z) {
        this(MathHelper.func_76128_c(x), MathHelper.func_76128_c(y), MathHelper.func_76128_c(z));
    }

    public BlockPos(Entity entity) {
        this(entity.field_70165_t, entity.field_70163_u, entity.field_70161_v);
    }

    public BlockPos(Vec3d v) {
        this(v.field_72450_a, v.field_72448_b, v.field_72449_c);
    }

    public BlockPos(BlockPos other) {
        this(other.func_177958_n(), other.func_177956_o(), other.func_177952_p());
    }

    public int func_177958_n() {
        return x;
    }

    public int func_177956_o() {
        return y;
    }

    public int func_177952_p() {
        return z;
    }

    public BlockPos func_177963_a(double dx, double dy, double dz) {
        return dx == 0 && dy == 0 && dz == 0 ? func_185334_h()
                : new BlockPos(func_177958_n() + dx, func_177956_o() + dy, func_177952_p() + dz);
    }

    public BlockPos func_177982_a(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? func_185334_h()
                : new BlockPos(func_177958_n() + dx, func_177956_o() + dy, func_177952_p() + dz);
    }

    public BlockPos func_177971_a(BlockPos o) {
        return func_177982_a(o.func_177958_n(), o.func_177956_o(), o.func_177952_p());
    }

    public BlockPos func_177973_b(BlockPos o) {
        return func_177982_a(-o.func_177958_n(), -o.func_177956_o(), -o.func_177952_p());
    }

    public BlockPos func_177984_a() {
        return func_177981_b(1);
    }

    public BlockPos func_177981_b(int n) {
        return func_177967_a(EnumFacing.UP, n);
    }

    public BlockPos func_177977_b() {
        return func_177979_c(1);
    }

    public BlockPos func_177979_c(int n) {
        return func_177967_a(EnumFacing.DOWN, n);
    }

    public BlockPos func_177978_c() {
        return func_177964_d(1);
    }

    public BlockPos func_177964_d(int n) {
        return func_177967_a(EnumFacing.NORTH, n);
    }

    public BlockPos func_177968_d() {
        return func_177970_e(1);
    }

    public BlockPos func_177970_e(int n) {
        return func_177967_a(EnumFacing.SOUTH, n);
    }

    public BlockPos func_177976_e() {
        return func_177985_f(1);
    }

    public BlockPos func_177985_f(int n) {
        return func_177967_a(EnumFacing.WEST, n);
    }

    public BlockPos func_177974_f() {
        return func_177965_g(1);
    }

    public BlockPos func_177965_g(int n) {
        return func_177967_a(EnumFacing.EAST, n);
    }

    public BlockPos func_177972_a(EnumFacing facing) {
        return func_177967_a(facing, 1);
    }

    public BlockPos func_177967_a(EnumFacing facing, int n) {
        return n == 0 ? func_185334_h() : new BlockPos(func_177958_n() + facing.func_82601_c() * n,
                func_177956_o() + facing.func_96559_d() * n, func_177952_p() + facing.func_82599_e() * n);
    }

    /** Turns the position around the origin; CLOCKWISE_90 maps (x, z) to (-z, x). */
    public BlockPos func_190942_a(Rotation r) {
        switch (r) {
            case CLOCKWISE_90: return new BlockPos(-func_177952_p(), func_177956_o(), func_177958_n());
            case CLOCKWISE_180: return new BlockPos(-func_177958_n(), func_177956_o(), -func_177952_p());
            case COUNTERCLOCKWISE_90: return new BlockPos(func_177952_p(), func_177956_o(), -func_177958_n());
            default: return func_185334_h();
        }
    }

    public BlockPos func_177955_d(BlockPos o) {
        return new BlockPos(func_177956_o() * o.func_177952_p() - func_177952_p() * o.func_177956_o(),
                func_177952_p() * o.func_177958_n() - func_177958_n() * o.func_177952_p(),
                func_177958_n() * o.func_177956_o() - func_177956_o() * o.func_177958_n());
    }

    public double func_177954_c(double px, double py, double pz) {
        double dx = func_177958_n() - px;
        double dy = func_177956_o() - py;
        double dz = func_177952_p() - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double func_177951_i(BlockPos o) {
        return func_177954_c(o.func_177958_n(), o.func_177956_o(), o.func_177952_p());
    }

    public double func_177957_d(double px, double py, double pz) {
        return func_177954_c(px - 0.5, py - 0.5, pz - 0.5);
    }

    public long func_177986_g() {
        return ((long) func_177958_n() & XZ_MASK) << (Y_BITS + XZ_BITS)
                | ((long) func_177956_o() & Y_MASK) << XZ_BITS
                | (long) func_177952_p() & XZ_MASK;
    }

    public static BlockPos func_177969_a(long packed) {
        int px = (int) (packed << (64 - XZ_BITS - Y_BITS - XZ_BITS) >> (64 - XZ_BITS));
        int py = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - Y_BITS));
        int pz = (int) (packed << (64 - XZ_BITS) >> (64 - XZ_BITS));
        return new BlockPos(px, py, pz);
    }

    public BlockPos func_185334_h() {
        return this;
    }

    /** Every position in the box between two corners (inclusive), each a new BlockPos. */
    public static Iterable<BlockPos> func_177980_a(BlockPos from, BlockPos to) {
        // Fills the whole list up front, whereas Minecraft hands out each new position lazily as
        // iteration reaches it; order and contents match.
        List<BlockPos> out = new ArrayList<>();
        for (BlockPos p : func_177975_b(from, to)) out.add(p.func_185334_h());
        return out;
    }

    /** Every position in the box between two corners, reusing one MutableBlockPos. */
    public static Iterable<MutableBlockPos> func_177975_b(BlockPos from, BlockPos to) {
        int x0 = Math.min(from.func_177958_n(), to.func_177958_n());
        int y0 = Math.min(from.func_177956_o(), to.func_177956_o());
        int z0 = Math.min(from.func_177952_p(), to.func_177952_p());
        int x1 = Math.max(from.func_177958_n(), to.func_177958_n());
        int y1 = Math.max(from.func_177956_o(), to.func_177956_o());
        int z1 = Math.max(from.func_177952_p(), to.func_177952_p());
        return () -> new Iterator<MutableBlockPos>() {
            private MutableBlockPos pos;
            private boolean done;

            @Override
            public boolean hasNext() {
                return !done && (pos == null || pos.x != x1 || pos.y != y1 || pos.z != z1);
            }

            @Override
            public MutableBlockPos next() {
                if (!hasNext()) throw new NoSuchElementException();
                if (pos == null) {
                    pos = new MutableBlockPos(x0, y0, z0);
                } else if (pos.x < x1) {
                    pos.x++;
                } else if (pos.y < y1) {
                    pos.x = x0;
                    pos.y++;
                } else {
                    pos.x = x0;
                    pos.y = y0;
                    pos.z++;
                }
                return pos;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockPos)) return false;
        BlockPos p = (BlockPos) o;
        return func_177958_n() == p.func_177958_n() && func_177956_o() == p.func_177956_o() && func_177952_p() == p.func_177952_p();
    }

    @Override
    public int hashCode() {
        return (func_177956_o() + func_177952_p() * 31) * 31 + func_177958_n();
    }

    @Override
    public int compareTo(BlockPos o) {
        if (func_177956_o() != o.func_177956_o()) return Integer.compare(func_177956_o(), o.func_177956_o());
        if (func_177952_p() != o.func_177952_p()) return Integer.compare(func_177952_p(), o.func_177952_p());
        return Integer.compare(func_177958_n(), o.func_177958_n());
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + func_177958_n() + ", y=" + func_177956_o() + ", z=" + func_177952_p() + "}";
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(BlockPos pos) {
            this(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }

        public MutableBlockPos(int x, int y, int z) {
            super(x, y, z);
        }

        public MutableBlockPos func_181079_c(int px, int py, int pz) {
            x = px;
            y = py;
            z = pz;
            return this;
        }

        public MutableBlockPos func_189532_c(double px, double py, double pz) {
            return func_181079_c(MathHelper.func_76128_c(px), MathHelper.func_76128_c(py), MathHelper.func_76128_c(pz));
        }

        public MutableBlockPos func_189533_g(BlockPos pos) {
            return func_181079_c(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }

        public MutableBlockPos func_189536_c(EnumFacing facing) {
            return func_189534_c(facing, 1);
        }

        public MutableBlockPos func_189534_c(EnumFacing facing, int n) {
            return func_181079_c(x + facing.func_82601_c() * n, y + facing.func_96559_d() * n, z + facing.func_82599_e() * n);
        }

        public void func_185336_p(int py) {
            y = py;
        }

        @Override
        public BlockPos func_185334_h() {
            return new BlockPos(this);
        }
    }
}
