/*
 * A redstone source block backed by a TilePlayerSensor that holds an owner, a radius and an output
 * level. A player placer becomes the owner on the server. On right-click, the owner or an admin
 * gets a SensorScreen for this position, while anyone else sees the radius and signal in the
 * action bar. The weak power on every side is read straight from the tile's output, or 0 without a
 * tile.
 */
package com.drararia.block;

import com.drararia.init.ModTabs;
import com.drararia.tile.TilePlayerSensor;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public class BlockPlayerSensor extends Block {

    public static final String NAME = "player_sensor";

    public BlockPlayerSensor() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia" + "." + NAME);
        func_149711_c(2.5F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185852_e);
        setHarvestLevel("pickaxe", 0);
        func_149647_a(ModTabs.MAIN);
    }

    @Override public boolean hasTileEntity(IBlockState state) { return true; }

    @Nullable
    @Override public TileEntity createTileEntity(World world, IBlockState state) { return new TilePlayerSensor(); }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        TileEntity te = world.func_175625_s(pos);
        // The owner is set only on the server and only when a player placed the block, so other
        // placements leave the sensor without an owner.
        if (!world.field_72995_K && te instanceof TilePlayerSensor && placer instanceof EntityPlayer) {
            ((TilePlayerSensor) te).setOwner(placer.func_110124_au());
        }
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // The client reports the click as handled, and the server decides what to show.
        if (world.field_72995_K) return true;
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TilePlayerSensor)) return true;

        // Проверяем, что это основная рука и игрок сервер-сторона
        if (hand != EnumHand.MAIN_HAND || !(player instanceof EntityPlayerMP)) return true;

        TilePlayerSensor sensor = (TilePlayerSensor) te;

        // Только владелец или администратор могут настраивать
        if (!player.func_110124_au().equals(sensor.getOwner()) && !Perms.isAdmin(player)) {
            // Показываем статус вместо GUI
            ChatUtil.actionBar(player, "&7Датчик игрока: радиус " + sensor.getRadius() + ", сигнал " + sensor.getOutput());
            return true;
        }

        // Открываем меню датчика
        new SensorScreen((EntityPlayerMP) player, pos).open();
        return true;
    }

    @Override public boolean func_149744_f(IBlockState state) { return true; }

    @Override
    public int func_180656_a(IBlockState blockState, IBlockAccess blockAccess, BlockPos pos, EnumFacing side) {
        TileEntity te = blockAccess.func_175625_s(pos);
        // Every side reports the same level from the tile. A missing or foreign tile entity gives
        // 0.
        return te instanceof TilePlayerSensor ? ((TilePlayerSensor) te).getOutput() : 0;
    }

    /**
     * Accepts connections from any side, including a null side.
     */
    @Override public boolean canConnectRedstone(IBlockState state, IBlockAccess world, BlockPos pos, @Nullable EnumFacing side) { return true; }

    /**
     * No entity can destroy the sensor, whatever its type.
     */
    @Override public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) { return false; }
}
