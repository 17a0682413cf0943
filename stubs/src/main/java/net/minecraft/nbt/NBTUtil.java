// Stand-in for Minecraft 1.12.2's NBTUtil: only what the mod calls.
package net.minecraft.nbt;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

public class NBTUtil {
    /** Writes a block state as its block's registry name and meta. */
    public static NBTTagCompound func_190009_a(NBTTagCompound tag, IBlockState state) {
        Block block = state.func_177230_c();
        tag.func_74778_a("Name", String.valueOf(block.getRegistryName()));
        // Minecraft stores a "Properties" compound here; this stub stores "Meta" instead.
        tag.func_74768_a("Meta", block.func_176201_c(state));
        return tag;
    }

    /** Reads what func_190009_a wrote; an unknown block reads as air. */
    public static IBlockState func_190008_d(NBTTagCompound tag) {
        if (!tag.func_150297_b("Name", 8)) return Blocks.field_150350_a.func_176223_P();
        Block block = ForgeRegistries.BLOCKS.getValue(new ResourceLocation(tag.func_74779_i("Name")));
        if (block == null) return Blocks.field_150350_a.func_176223_P();
        return block.func_176203_a(tag.func_74762_e("Meta"));
    }
}
