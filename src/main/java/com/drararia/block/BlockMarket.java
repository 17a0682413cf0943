/*
 * A horizontally facing trading terminal backed by a TileMarket. On the server, a right-click
 * either opens GUI 0 for players who pass canAccess or explains in chat why access is refused.
 * Placing the block makes a player placer the owner and reports the server tax from EcoConfig.
 * Breaking it spills every non-empty inventory slot before the tile entity is removed. Comparators
 * read how many slots are occupied.
 */
package com.drararia.block;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.init.ModTabs;
import com.drararia.tile.TileMarket;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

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

public class BlockMarket extends Block {

    /**
     * Reuses the horizontal facing property, so only the four horizontal directions are valid. The
     * constructor sets north as the default.
     */
    public static final PropertyDirection FACING = BlockHorizontal.field_185512_D;
    /** Регистрационное имя блока. */
    public static final String NAME = "market";

    public BlockMarket() {
        super(Material.field_151573_f);
        setRegistryName("drararia", "market");
        func_149663_c("drararia" + "." + "market");
        func_149711_c(3.5F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185852_e);
        setHarvestLevel("pickaxe", 1);
        func_149647_a(ModTabs.MAIN);
        func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Nullable
    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileMarket();
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // The client reports the click as handled, and the server decides access and opens the
        // GUI.
        if (world.field_72995_K) return true;
        TileEntity te = world.func_175625_s(pos);
        // A missing tile entity still consumes the click, so no item use happens on the terminal.
        if (!(te instanceof TileMarket)) return true;
        TileMarket market = (TileMarket) te;
        if (!market.canAccess(player)) {
            // An empty owner name marks an unowned terminal and gets the admin hint. Otherwise the
            // message names the current owner.
            if (market.getOwnerName().isEmpty()) {
                ChatUtil.send(player, "&cУ терминала нет владельца. Админ может назначить: &f/ecoadmin setowner <ник> &7(смотря на блок)");
            } else {
                ChatUtil.send(player, "&cЭтот терминал принадлежит игроку &f" + market.getOwnerName());
            }
            return true;
        }
        // Opens GUI id 0 and passes the block coordinates, which is how the GUI side can locate
        // this terminal.
        player.openGui(DraraRia.INSTANCE, 0, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        return true;
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Ownership is assigned only on the server and only for player placers, so a terminal
        // placed any other way stays unowned.
        if (world.field_72995_K || !(placer instanceof EntityPlayer)) return;
        EntityPlayer player = (EntityPlayer) placer;
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileMarket) {
            TileMarket market = (TileMarket) te;
            // The placer becomes the owner even without drararia.market.place. The missing
            // permission only triggers the warning below.
            market.setOwner(player.func_110124_au(), player.func_70005_c_());

            // Логируем имя терминала
            if (stack.func_82837_s()) {
                // The stack's custom name is only logged at debug level and is not stored on the
                // terminal.
                String customName = stack.func_82833_r();
                com.drararia.DraraRia.LOG.debug("Терминал {} установлен игроком {}", customName, player.func_70005_c_());
            }

            // Shows the tax percentage as currently configured in EcoConfig at the moment of
            // placement.
            ChatUtil.send(player, "&aТерминал установлен. Владелец: &f" + player.func_70005_c_() + "&a. Налог сервера: &f" + EcoConfig.marketTaxPercent + "%");

            if (!Perms.has(player, "drararia.market.place")) {
                ChatUtil.send(player, "&eУ тебя нет права drararia.market.place — терминал не будет продавать.");
            }
        }
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Each non-empty slot is dropped at the block centre before calling super. This order is
        // needed because super removes the tile entity, after which the inventory could no longer
        // be read.
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileMarket) {
            TileMarket market = (TileMarket) te;
            for (int i = 0; i < market.getInventory().getSlots(); i++) {
                ItemStack st = market.getInventory().getStackInSlot(i);
                if (!st.func_190926_b()) {
                    InventoryHelper.func_180173_a(world, pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5, st);
                }
            }
        }
        super.func_180663_b(world, pos, state);
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Vertical facings are replaced with north: meta 0 (down) or 1 (up) gives north, while
        // meta 2 to 5 keep their horizontal facing.
        EnumFacing f = EnumFacing.func_82600_a(meta);
        if (f.func_176740_k() == EnumFacing.Axis.Y) f = EnumFacing.NORTH;
        return func_176223_P().func_177226_a(FACING, f);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Stores the facing's index, which is 2 to 5 for the four horizontal directions and
        // round-trips through the meta-to-state method above.
        return state.func_177229_b(FACING).func_176745_a();
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        // The block faces opposite the placer's horizontal facing, so its front points back at the
        // player. A player looking south places a north-facing terminal.
        return func_176223_P().func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rot) {
        // Rotation and mirroring only remap FACING, keeping structure rotation consistent with the
        // stored direction.
        return state.func_177226_a(FACING, rot.func_185831_a(state.func_177229_b(FACING)));
    }

    @Override
    public IBlockState func_185471_a(IBlockState state, Mirror mirrorIn) {
        return state.func_185907_a(mirrorIn.func_185800_a(state.func_177229_b(FACING)));
    }

    @Override
    public boolean func_149740_M(IBlockState state) {
        return true;
    }

    @Override
    public int func_180641_l(IBlockState blockState, World world, BlockPos pos) {
        // Counts occupied slots rather than item amounts. With 27 slots and 9 filled, 9 × 15 / 27
        // = 5.0 gives 5. With 1 filled, 0.56 rounds to 1, so any non-empty inventory with 27 slots
        // emits a signal.
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileMarket)) return 0;
        TileMarket market = (TileMarket) te;
        int slots = market.getInventory().getSlots();
        int filled = 0;
        for (int i = 0; i < slots; i++) {
            if (!market.getInventory().getStackInSlot(i).func_190926_b()) filled++;
        }
        // The zero-slot guard avoids dividing by zero and gives output 0.
        return slots == 0 ? 0 : (int) Math.round(filled * 15.0D / slots);
    }

    @Override
    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) {
        // No entity can destroy the terminal, whatever its type.
        return false;
    }
}
