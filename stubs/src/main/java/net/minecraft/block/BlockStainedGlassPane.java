// Stand-in for Minecraft 1.12.2's BlockStainedGlassPane: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.EnumDyeColor;

public class BlockStainedGlassPane extends Block {
    /** The colour; meta is the colour's ordinal. */
    public static final PropertyEnum<EnumDyeColor> field_176245_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);

    public BlockStainedGlassPane() {
        // Minecraft's pane is a glass-material BlockPane with side-connection properties; this
        // stub uses rock material and has colour only.
        super(Material.field_151576_e);
        func_149672_a(SoundType.field_185853_f);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, field_176245_a);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        EnumDyeColor[] all = EnumDyeColor.values();
        return func_176223_P().func_177226_a(field_176245_a, all[Math.floorMod(meta, all.length)]);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(field_176245_a).ordinal();
    }

    @Override
    public int func_180651_a(IBlockState state) {
        return func_176201_c(state);
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }
}
