// Stand-in for Minecraft 1.12.2's BlockDoor: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class BlockDoor extends Block {
    /** Which half of the door this block is. */
    public static final PropertyEnum<EnumDoorHalf> field_176523_O = PropertyEnum.func_177709_a("half", EnumDoorHalf.class);
    private static final PropertyBool OPEN = PropertyBool.func_177716_a("open");

    public BlockDoor(Material material) {
        super(material);
        func_180632_j(func_176223_P().func_177226_a(field_176523_O, EnumDoorHalf.LOWER).func_177226_a(OPEN, false));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, field_176523_O, OPEN);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        return func_176223_P()
                .func_177226_a(field_176523_O, (meta & 8) != 0 ? EnumDoorHalf.UPPER : EnumDoorHalf.LOWER)
                .func_177226_a(OPEN, (meta & 4) != 0);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Minecraft's upper-half meta holds hinge and powered, and lower-half meta facing and
        // open; here both halves hold only half and open.
        return (state.func_177229_b(field_176523_O) == EnumDoorHalf.UPPER ? 8 : 0)
                | (state.func_177229_b(OPEN) ? 4 : 0);
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    /** Opens or closes the door at pos; the lower half holds the open flag. */
    public void func_176512_a(World world, BlockPos pos, boolean open) {
        IBlockState state = world.func_180495_p(pos);
        if (state.func_177230_c() != this) return;
        BlockPos lower = state.func_177229_b(field_176523_O) == EnumDoorHalf.LOWER ? pos : pos.func_177977_b();
        IBlockState low = pos == lower ? state : world.func_180495_p(lower);
        if (low.func_177230_c() != this || low.func_177229_b(OPEN) == open) return;
        world.func_180501_a(lower, low.func_177226_a(OPEN, open), 10);
        BlockPos upper = lower.func_177984_a();
        IBlockState up = world.func_180495_p(upper);
        // Minecraft sets only the lower half and plays a sound; this stub also writes the upper
        // half, silently.
        if (up.func_177230_c() == this) world.func_180501_a(upper, up.func_177226_a(OPEN, open), 10);
    }

    public enum EnumDoorHalf {
        UPPER,
        LOWER;

        @Override
        public String toString() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
