/*
 * ATM block with a horizontal facing and a TileBank for each placement. When a player places it,
 * the player is recorded as owner and the first bank they own is bound, unless only admins may
 * place ATMs, in which case the block is removed again. A click opens the settings screen for an
 * owner or admin who meets the extra player condition, and the bound bank's screen otherwise.
 * Breaking is limited to the owner, admins or ownerless ATMs, and the facing is stored in the two
 * low bits of the metadata.
 */
package com.drararia.bank;

import com.drararia.init.ModTabs;
import com.drararia.util.ChatUtil;
import com.drararia.util.Perms;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.BlockHorizontal;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.state.BlockStateContainer;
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

/**
 * Банкомат. Владелец и привязанный банк хранятся в {@link TileBank}.
 */
public class BlockBank extends Block {

    public static final PropertyDirection FACING = BlockHorizontal.field_185512_D;
    public static final String NAME = "atm";

    public BlockBank() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(4.0f);
        func_149752_b(6_000_000.0f);
        func_149672_a(SoundType.field_185852_e);
        setHarvestLevel("pickaxe", 1);
        func_149647_a(ModTabs.MAIN);
        func_180632_j(this.field_176227_L.func_177621_b()
                .func_177226_a((IProperty) FACING, EnumFacing.NORTH));
    }

    @Override
    public boolean hasTileEntity(IBlockState state) {
        return true;
    }

    @Nullable
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileBank();
    }

    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing,
            float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        return func_176223_P().func_177226_a((IProperty) FACING,
                placer.func_174811_aO().func_176734_d());
    }

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state,
            EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Non-player placers return here, so no owner is written to the tile.
        if (world.field_72995_K || !(placer instanceof EntityPlayer)) return;

        EntityPlayer p = (EntityPlayer) placer;
        if (!BankManager.settings().playerAtms && !Perms.isAdmin(p)) {
            // The block placed a moment ago is taken away again, and the player is told why.
            world.func_175655_b(pos, true);
            ChatUtil.send(p, "&cБанкоматы ставят только админы.");
            return;
        }

        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileBank) {
            ((TileBank) te).setOwner(p);
            // По умолчанию привязан к первому своему банку.
            List<Bank> own = BankManager.ownedBanks(p.func_110124_au());
            // The first owned bank is bound; with no owned bank, the tile keeps whatever bank it
            // already had.
            if (!own.isEmpty()) ((TileBank) te).setBank(own.get(0).id);
        }
    }

    public boolean func_180639_a(World world, BlockPos pos, IBlockState state,
            EntityPlayer player, EnumHand hand, EnumFacing facing,
            float hitX, float hitY, float hitZ) {
        // Клик всегда считается обработанным.
        if (world.field_72995_K) return true;
        // Only main-hand clicks by an EntityPlayerMP go further, since both screens take that
        // type; the others still return true.
        if (hand != EnumHand.MAIN_HAND || !(player instanceof EntityPlayerMP)) return true;

        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileBank)) return true;
        TileBank bank = (TileBank) te;

        // Неизменяемая копия позиции для экранов.
        BlockPos at = pos.func_185334_h();

        // The settings screen needs player.func_70093_af() to be true together with ownership or
        // admin rights; every other case falls through to the bank screen of the tile's bank.
        if (player.func_70093_af() && (bank.isOwner(player) || Perms.isAdmin(player))) {
            new AtmScreen((EntityPlayerMP) player, at).open();
            return true;
        }
        BankScreen.open((EntityPlayerMP) player, at, bank.getBank());
        return true;
    }

    @Override
    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos,
            Entity entity) {
        // Returns false for every entity, whatever its kind.
        return false;
    }

    /**
     * Ломать может только владелец или админ; банкомат без владельца ломают все.
     */
    @Override
    public float func_180647_a(IBlockState state, EntityPlayer player, World world,
            BlockPos pos) {
        TileEntity te = world.func_175625_s(pos);
        // A non-TileBank block, or an ATM whose ownerId() is null, gets the normal value from
        // super. Only non-owner, non-admin players at an owned ATM get 0.
        if (te instanceof TileBank && !((TileBank) te).isOwner(player)
                && !Perms.isAdmin(player) && ((TileBank) te).ownerId() != null) {
            return 0.0f;
        }
        return super.func_180647_a(state, player, world, pos);
    }

    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] { FACING });
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Only the two low bits are read, so metadata 6 and 2 give the same facing.
        EnumFacing f = EnumFacing.func_176731_b(meta & 3);
        return func_176223_P().func_177226_a((IProperty) FACING, f);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return ((EnumFacing) state.func_177229_b((IProperty) FACING)).func_176736_b();
    }
}
