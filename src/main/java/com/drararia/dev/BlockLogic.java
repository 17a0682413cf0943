/*
 * Defines a server-side logic block that keeps a TileLogic at its position and stores one lit flag
 * in its block state. A main-hand use either opens LogicScreen for admins or calls click on the
 * tile. The redstone level, the enabled flag and the trigger all come from that tile, and the lit
 * state gives light level 9.
 */
package com.drararia.dev;

import com.drararia.init.ModTabs;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Блок логики: ПКМ — настройка/запуск, сигнал редстоуна наружу, светится при LIT. */
public class BlockLogic extends Block {

    public static final String NAME = "logic_block";
    public static final PropertyBool LIT = PropertyBool.func_177716_a("lit");

    public BlockLogic() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(3.0F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185852_e);
        func_149647_a(ModTabs.MAIN);
        // The default state starts unlit; LIT is the only property, so the metadata needs just one
        // bit.
        func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(LIT, Boolean.valueOf(false)));
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] {LIT});
    }

    @Override
    public IBlockState func_176203_a(final int meta) {
        // Reads only bit 0 of the metadata: meta 1 or 3 gives lit, and 0 or 2 gives unlit,
        // matching the 1/0 written back below.
        return this.func_176223_P().func_177226_a(LIT, Boolean.valueOf((meta & 1) != 0));
    }

    @Override
    public int func_176201_c(final IBlockState state) {
        return state.func_177229_b(LIT).booleanValue() ? 1 : 0;
    }

    @Override
    public int func_180651_a(final IBlockState state) {
        return 0;
    }

    @Override
    public int getLightValue(final IBlockState state, final IBlockAccess world, final BlockPos pos) {
        // Light is 9 only when the state belongs to this block and is lit; any other state gives
        // 0.
        return state.func_177230_c() == this && state.func_177229_b(LIT).booleanValue() ? 9 : 0;
    }

    @Override
    public boolean hasTileEntity(final IBlockState state) {
        return true;
    }

    @Nullable
    @Override
    public TileEntity createTileEntity(final World world, final IBlockState state) {
        return new TileLogic();
    }

    @Override
    public boolean func_180639_a(final World world, final BlockPos pos, final IBlockState state, final EntityPlayer player, final EnumHand hand, final EnumFacing facing, final float hitX, final float hitY, final float hitZ) {
        // On the client the use is reported as handled with no action; the screen and the click
        // run only on the server.
        if (world.field_72995_K) {
            return true;
        }
        // Only the main hand of a server player goes on, so one use does not act once per hand;
        // the off hand still returns true.
        if (hand != EnumHand.MAIN_HAND || !(player instanceof EntityPlayerMP)) {
            return true;
        }
        final TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileLogic)) {
            return true;
        }
        final TileLogic t = (TileLogic) te;
        // Админ получает экран, если крадётся или триггер не «click»; иначе ПКМ срабатывает как клик.
        if (Perms.isAdmin(player) && (player.func_70093_af() || !"click".equals(t.trigger))) {
            new LogicScreen((EntityPlayerMP) player, pos.func_185334_h()).open();
            return true;
        }
        // Non-admins with any trigger, and admins not sneaking on a "click" block, reach here;
        // nothing runs unless the trigger is "click" and the tile is enabled, yet true is still
        // returned.
        if ("click".equals(t.trigger) && t.enabled) {
            ((TileLogic) te).click((EntityPlayerMP) player);
        }
        return true;
    }

    @Override
    public boolean func_149744_f(final IBlockState state) {
        return true;
    }

    @Override
    public int func_180656_a(final IBlockState state, final IBlockAccess world, final BlockPos pos, final EnumFacing side) {
        final TileEntity te = world.func_175625_s(pos);
        // The redstone level comes from the tile's output(); a position without a TileLogic gives
        // 0.
        return te instanceof TileLogic ? ((TileLogic) te).output() : 0;
    }

    @Override
    public boolean canConnectRedstone(final IBlockState state, final IBlockAccess world, final BlockPos pos, @Nullable final EnumFacing side) {
        return true;
    }

    @Override
    public float func_180647_a(final IBlockState state, final EntityPlayer player, final World world, final BlockPos pos) {
        // Admins get the parent's normal value; everyone else gets 0.
        return Perms.isAdmin(player) ? super.func_180647_a(state, player, world, pos) : 0.0F;
    }

    @Override
    public boolean canEntityDestroy(final IBlockState state, final IBlockAccess world, final BlockPos pos, final Entity entity) {
        // No entity may destroy this block.
        return false;
    }
}
