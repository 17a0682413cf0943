// Stand-in for Minecraft 1.12.2's Rotation: only what the mod calls.
package net.minecraft.util;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    /** Turns a horizontal facing by this rotation (clockwise seen from above); UP/DOWN stay. */
    public EnumFacing func_185831_a(EnumFacing facing) {
        if (facing.func_176740_k() == EnumFacing.Axis.Y) return facing;
        switch (this) {
            case CLOCKWISE_90: return facing.func_176746_e();
            case CLOCKWISE_180: return facing.func_176734_d();
            case COUNTERCLOCKWISE_90: return facing.func_176735_f();
            default: return facing;
        }
    }

    public Rotation func_185830_a(Rotation other) {
        return values()[(ordinal() + other.ordinal()) % 4];
    }
}
