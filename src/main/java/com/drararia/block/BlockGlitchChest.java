/*
 * Defines a block that always has a TileGlitchChest tile and opens a GlitchChestScreen for the
 * clicking player at the clicked position. The constructor sets the registry name under the
 * drararia domain, the creative tab and fixed block properties. Every path of the click handler
 * returns true, so each click counts as handled whether or not a screen opens.
 */
package com.drararia.block;

import com.drararia.init.ModTabs;
import com.drararia.tile.TileGlitchChest;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * ГЛИТЧ-сундук: окно личного хранилища пропавших предметов (GlitchStorage). Какие виды
 * предметов он показывает, настраивает палка GLITCH SELECT.
 */
public class BlockGlitchChest extends Block {

    /**
     * Used as the registry path and, after the "drararia." prefix, in the name passed to
     * func_149663_c.
     */
    public static final String NAME = "glitch_chest";

    public BlockGlitchChest() {
        super(Material.field_151575_d);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185848_a);
        func_149647_a(ModTabs.MAIN);
    }

    @Override
    public boolean hasTileEntity(IBlockState s) { return true; }

    @Nullable
    @Override
    public TileEntity createTileEntity(World w, IBlockState s) { return new TileGlitchChest(); }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                 EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (world.field_72995_K) return true;
        // Off-hand clicks and players that are not EntityPlayerMP get true without a screen,
        // because the screen takes an EntityPlayerMP.
        if (hand != EnumHand.MAIN_HAND || !(player instanceof EntityPlayerMP)) return true;
        new GlitchChestScreen((EntityPlayerMP) player, pos).open();
        return true;
    }
}
