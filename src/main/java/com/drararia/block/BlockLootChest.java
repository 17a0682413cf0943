/*
 * Defines a loot chest block that always has a TileLootChest tile. A click passes a chain of early
 * returns, each giving true: the tile must be a TileLootChest, the hand the main hand and the
 * player an EntityPlayerMP. Only after that does Perms.isAdmin choose between the LootChestScreen
 * settings and LootStore.open with the player and tile.
 */
package com.drararia.block;

import com.drararia.content.LootStore;
import com.drararia.init.ModTabs;
import com.drararia.tile.TileLootChest;
import com.drararia.util.Perms;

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
 * Сундук добычи: у каждого игрока своя копия содержимого (LootStore). Админ кликает —
 * настройка сундука и образца.
 */
public class BlockLootChest extends Block {

    /**
     * Registry path and translation suffix, in the same way as the glitch chest block.
     */
    public static final String NAME = "loot_chest";

    public BlockLootChest() {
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
    public TileEntity createTileEntity(World w, IBlockState s) { return new TileLootChest(); }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                 EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        if (world.field_72995_K) return true;
        // The tile is looked up before the hand and player checks; a position whose tile is
        // missing or of another type returns true and opens nothing.
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileLootChest)) return true;
        if (hand != EnumHand.MAIN_HAND || !(player instanceof EntityPlayerMP)) return true;
        // Admins get the settings screen; everyone else opens their own copy of the loot.
        if (Perms.isAdmin(player)) new LootChestScreen((EntityPlayerMP) player, pos).open();
        else LootStore.open((EntityPlayerMP) player, (TileLootChest) te);
        return true;
    }
}
