/*
 * Implements a storage block backed by a TileVendor inventory that only players passing canAccess
 * can open, as GUI 2. Everyone else gets a chat message naming the owner and pointing to the
 * auction. Placement records the placer as owner and names the face that automation feeds, which
 * is FACING passed through func_176734_d and described as the back. On removal, every non-empty
 * slot is spilled at the block's centre, and no data is kept on the dropped block. Metadata and
 * facing handling match BlockVending, and a 0–15 value tracks how many slots are occupied.
 */
package com.drararia.block;

import com.drararia.DraraRia;
import com.drararia.init.ModTabs;
import com.drararia.tile.TileVendor;
import com.drararia.util.ChatUtil;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHorizontal;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.inventory.InventoryHelper;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Склад: инвентарь, который может открыть только владелец.
 * Автоматика подаёт предметы с задней стороны блока.
 */
public class BlockVendor extends Block {

    public static final PropertyDirection FACING = BlockHorizontal.field_185512_D;
    public static final String NAME = "vendor";

    public BlockVendor() {
        super(Material.field_151575_d);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(3.0f);
        func_149752_b(6_000_000f);
        func_149672_a(SoundType.field_185848_a);
        setHarvestLevel("axe", 0);
        func_149647_a(ModTabs.MAIN);
        this.func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
    }

    @Override
    public boolean hasTileEntity(IBlockState state) { return true; }

    @Nullable
    @Override
    public TileEntity createTileEntity(World world, IBlockState state) { return new TileVendor(); }

    // ── Взаимодействие ────────────────────────────────────────────

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                    EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // Unlike BlockVending, there is no func_70093_af check, so every server-side click reaches
        // the access check.
        if (world.field_72995_K) return true;

        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileVendor)) return true;
        TileVendor vendor = (TileVendor) te;

        // Players without access get only the owner's name; this block has no purchase path.
        if (!vendor.canAccess(player)) {
            ChatUtil.send(player, "&cСклад принадлежит игроку &f" + vendor.getOwnerName()
                    + "&c. Купить его товар можно на аукционе.");
            return true;
        }

        // GUI id 2, distinct from the vending block's 3.
        player.openGui(DraraRia.INSTANCE, 2, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        if (world.field_72995_K || !(placer instanceof EntityPlayer)) return;
        EntityPlayer player = (EntityPlayer) placer;
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileVendor) {
            ((TileVendor) te).setOwner(player.func_110124_au(), player.func_70005_c_());
            // The face named in the message is derived from FACING as set at placement; it is not
            // read from the tile.
            EnumFacing back = state.func_177229_b(FACING).func_176734_d();
            ChatUtil.send(player, "&aСклад установлен. Открыть можешь только ты."
                    + " &7Автоматика подаёт предметы с задней стороны (" + side(back) + ").");
        }
    }

    /**
     * Gives names for the four horizontal directions. Placement only passes a transformed
     * horizontal FACING, and any other value falls back to func_176610_l.
     */
    private static String side(EnumFacing facing) {
        switch (facing) {
            case NORTH: return "север";
            case SOUTH: return "юг";
            case WEST:  return "запад";
            case EAST:  return "восток";
            default:    return facing.func_176610_l();
        }
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // The tile is read before super runs. Stacks are spilled one slot at a time at x+0.5,
        // y+0.5, z+0.5, and empty slots are skipped.
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileVendor) {
            TileVendor vendor = (TileVendor) te;
            for (int i = 0; i < vendor.getInventory().getSlots(); i++) {
                ItemStack stack = vendor.getInventory().getStackInSlot(i);
                if (!stack.func_190926_b()) {
                    InventoryHelper.func_180173_a(world, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5, stack);
                }
            }
        }
        super.func_180663_b(world, pos, state);
    }

    // ── Ориентация / damage value ─────────────────────────────────

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        EnumFacing facing = EnumFacing.func_82600_a(meta);
        // Same rule as BlockVending: vertical facings from meta fall back to NORTH.
        if (facing.func_176740_k() == EnumFacing.Axis.Y) facing = EnumFacing.NORTH;
        return func_176223_P().func_177226_a(FACING, facing);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(FACING).func_176745_a();
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        return func_176223_P().func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rot) {
        return state.func_177226_a(FACING, rot.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        return state.func_185907_a(mirror.func_185800_a(state.func_177229_b(FACING)));
    }

    @Override
    public boolean func_149740_M(IBlockState state) { return true; }

    @Override
    public int func_180641_l(IBlockState blockState, World world, BlockPos pos) {
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileVendor)) return 0;
        TileVendor vendor = (TileVendor) te;
        // Counts occupied slots, not item counts, so a slot holding one item weighs the same as a
        // full one.
        int slots = vendor.getInventory().getSlots();
        int used = 0;
        for (int i = 0; i < slots; i++) {
            if (!vendor.getInventory().getStackInSlot(i).func_190926_b()) used++;
        }
        // The share of used slots is scaled to 0..15 and rounded to nearest, so 10 used of 27
        // gives 150/27 ≈ 5.56, which rounds to 6. A full inventory gives 15, and slots == 0
        // returns 0 to avoid dividing by zero.
        return slots == 0 ? 0 : (int) Math.round(used * 15.0 / slots);
    }

    @Override
    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) {
        // No entity of any kind may destroy this block.
        return false;
    }
}
