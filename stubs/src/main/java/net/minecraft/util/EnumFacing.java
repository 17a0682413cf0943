// Stand-in for Minecraft 1.12.2's EnumFacing: only what the mod calls.
package net.minecraft.util;

import java.util.Locale;

public enum EnumFacing {
    DOWN(0, 1, -1, "down", AxisDirection.NEGATIVE, Axis.Y, 0, -1, 0),
    UP(1, 0, -1, "up", AxisDirection.POSITIVE, Axis.Y, 0, 1, 0),
    NORTH(2, 3, 2, "north", AxisDirection.NEGATIVE, Axis.Z, 0, 0, -1),
    SOUTH(3, 2, 0, "south", AxisDirection.POSITIVE, Axis.Z, 0, 0, 1),
    WEST(4, 5, 1, "west", AxisDirection.NEGATIVE, Axis.X, -1, 0, 0),
    EAST(5, 4, 3, "east", AxisDirection.POSITIVE, Axis.X, 1, 0, 0);

    public static final EnumFacing[] field_82609_l = values();
    /** Horizontal facings by horizontal index: south, west, north, east. */
    public static final EnumFacing[] field_176754_o = {SOUTH, WEST, NORTH, EAST};

    private final int index;
    private final int opposite;
    private final int horizontalIndex;
    private final String name;
    private final AxisDirection axisDirection;
    private final Axis axis;
    private final int dx;
    private final int dy;
    private final int dz;

    EnumFacing(int index, int opposite, int horizontalIndex, String name, AxisDirection dir, Axis axis,
               int dx, int dy, int dz) {
        this.index = index;
        this.opposite = opposite;
        this.horizontalIndex = horizontalIndex;
        this.name = name;
        this.axisDirection = dir;
        this.axis = axis;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
    }

    public int func_176745_a() {
        return index;
    }

    public int func_176736_b() {
        return horizontalIndex;
    }

    public AxisDirection func_176743_c() {
        return axisDirection;
    }

    public EnumFacing func_176734_d() {
        return field_82609_l[opposite];
    }

    /** Next horizontal facing clockwise seen from above: north, east, south, west. */
    public EnumFacing func_176746_e() {
        switch (this) {
            case NORTH: return EAST;
            case EAST: return SOUTH;
            case SOUTH: return WEST;
            case WEST: return NORTH;
            default: throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        }
    }

    /** Next horizontal facing counter-clockwise seen from above. */
    public EnumFacing func_176735_f() {
        switch (this) {
            case NORTH: return WEST;
            case WEST: return SOUTH;
            case SOUTH: return EAST;
            case EAST: return NORTH;
            default: throw new IllegalStateException("Unable to get CCW facing of " + this);
        }
    }

    public int func_82601_c() {
        return dx;
    }

    public int func_96559_d() {
        return dy;
    }

    public int func_82599_e() {
        return dz;
    }

    public String func_176610_l() {
        return name;
    }

    public Axis func_176740_k() {
        return axis;
    }

    /** Facing by index, wrapped into 0..5. */
    public static EnumFacing func_82600_a(int index) {
        return field_82609_l[Math.abs(index % 6)];
    }

    /** Horizontal facing by horizontal index, wrapped into 0..3. */
    public static EnumFacing func_176731_b(int index) {
        return field_176754_o[Math.abs(index % 4)];
    }

    public static EnumFacing func_176739_a(String name) {
        if (name == null) return null;
        for (EnumFacing f : field_82609_l) {
            if (f.name.equals(name.toLowerCase(Locale.ROOT))) return f;
        }
        return null;
    }

    /** Horizontal facing for a yaw angle in degrees. */
    public static EnumFacing func_176733_a(double angle) {
        return func_176731_b((int) Math.floor(angle / 90.0 + 0.5) & 3);
    }

    public static EnumFacing func_181076_a(AxisDirection dir, Axis axis) {
        for (EnumFacing f : field_82609_l) {
            if (f.axisDirection == dir && f.axis == axis) return f;
        }
        throw new IllegalArgumentException("No such direction: " + dir + " " + axis);
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public boolean func_176720_b() {
            return this == Y;
        }

        public boolean func_176722_c() {
            return this != Y;
        }

        public String func_176610_l() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum AxisDirection {
        /**
         * toString gives the constant name here, while Minecraft's gives "Towards positive" or
         * "Towards negative".
         */
        POSITIVE(1), NEGATIVE(-1);

        private final int offset;

        AxisDirection(int offset) {
            this.offset = offset;
        }

        public int func_179524_a() {
            return offset;
        }
    }
}
