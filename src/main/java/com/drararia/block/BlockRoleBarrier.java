package com.drararia.block;

import com.drararia.init.ModTabs;
import com.drararia.tile.TileRoleBarrier;
import com.drararia.util.Perms;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Барьер ролей: игроки с нужными ролями проходят сквозь блок, остальные (и мобы) упираются
 * в него. Админ кликает по барьеру — экран настройки ролей.
 */
public class BlockRoleBarrier extends Block {

    public static final String NAME = "role_barrier";

    public BlockRoleBarrier() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(-1.0F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185852_e);
        func_149647_a(ModTabs.MAIN);
    }

    @Override
    public boolean hasTileEntity(IBlockState s) { return true; }

    @Nullable
    @Override
    public TileEntity createTileEntity(World w, IBlockState s) { return new TileRoleBarrier(); }

    /**
     * A player the tile lets through gets no collision box; everyone else, including mobs and
     * calls without an entity, collides with the full block.
     */
    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
                              List<AxisAlignedBB> collidingBoxes, @Nullable Entity entity, boolean isActualState) {
        if (entity instanceof EntityPlayer) {
            // The tile is looked up on every collision query; if it is missing or of another type,
            // the player collides like everyone else.
            TileEntity te = world.func_175625_s(pos);
            if (te instanceof TileRoleBarrier && ((TileRoleBarrier) te).canPass((EntityPlayer) entity)) return;
        }
        super.func_185477_a(state, world, pos, entityBox, collidingBoxes, entity, isActualState);
    }

    /** Админ ПКМ основной рукой — экран настройки. Для остальных возвращает false. */
    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                 EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // With this flag set it returns true for any player, admin or not, so this side always
        // reports the click as handled.
        if (world.field_72995_K) return true;
        if (hand != EnumHand.MAIN_HAND
                || !(player instanceof EntityPlayerMP)
                || !Perms.isAdmin(player)) {
            // Unlike the chests, non-admins and off-hand clicks get false here, so the barrier
            // does not report their click as handled.
            return false;
        }
        new RoleBarrierScreen((EntityPlayerMP) player, pos).open();
        return true;
    }

    /** Не полный куб: игрок, прошедший сквозь барьер, не задыхается внутри. */
    @Override
    public boolean func_149662_c(IBlockState state) { return false; }

    @Override
    public boolean func_149686_d(IBlockState state) { return false; }
}
