// Stand-in for Minecraft 1.12.2's IBlockState: only what the mod calls.
package net.minecraft.block.state;

import java.util.Collection;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

public interface IBlockState {
    Block func_177230_c();

    Collection<IProperty<?>> func_177227_a();

    <T extends Comparable<T>> T func_177229_b(IProperty<T> property);

    <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value);

    /**
     * The real method returns an ImmutableMap, while here the map is typed as a plain Map.
     */
    Map<IProperty<?>, Comparable<?>> func_177228_b();

    Material func_185904_a();

    boolean func_185914_p();

    boolean func_185917_h();

    EnumBlockRenderType func_185901_i();

    int func_185906_d();

    IBlockState func_185907_a(Rotation rotation);

    IBlockState func_185902_a(Mirror mirror);

    IBlockState func_185899_b(IBlockAccess world, BlockPos pos);

    boolean isSideSolid(IBlockAccess world, BlockPos pos, EnumFacing side);
}
