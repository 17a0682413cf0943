// Stand-in for Minecraft 1.12.2's Mirror: only what the mod calls.
package net.minecraft.util;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** LEFT_RIGHT swaps north and south, FRONT_BACK swaps west and east. */
    public EnumFacing func_185803_b(EnumFacing facing) {
        if (this == LEFT_RIGHT && facing.func_176740_k() == EnumFacing.Axis.Z) return facing.func_176734_d();
        if (this == FRONT_BACK && facing.func_176740_k() == EnumFacing.Axis.X) return facing.func_176734_d();
        return facing;
    }

    /** The rotation that turns a facing the way this mirror does. */
    public Rotation func_185800_a(EnumFacing facing) {
        return func_185803_b(facing) == facing ? Rotation.NONE : Rotation.CLOCKWISE_180;
    }
}
