// Stand-in for Minecraft 1.12.2's BlockColored: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyEnum;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.item.EnumDyeColor;

public class BlockColored extends Block {
    /** The colour; meta is the colour's ordinal. */
    public static final PropertyEnum<EnumDyeColor> field_176581_a = PropertyEnum.func_177709_a("color", EnumDyeColor.class);

    public BlockColored(Material material) {
        super(material);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, field_176581_a);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        EnumDyeColor[] all = EnumDyeColor.values();
        // Meta outside the colour range wraps, so 17 gives ordinal 1, unlike Minecraft, which
        // falls back to white.
        return func_176223_P().func_177226_a(field_176581_a, all[Math.floorMod(meta, all.length)]);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(field_176581_a).ordinal();
    }

    @Override
    public int func_180651_a(IBlockState state) {
        return func_176201_c(state);
    }
}
