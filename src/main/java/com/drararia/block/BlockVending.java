/*
 * Implements a vending block whose behaviour lives in the TileVending at its position. On a click,
 * a server-side player who passes canAccess gets GUI 3 and any other player goes through buy,
 * which turns the tile's BuyResult into a status message. Placing the block records the placer as
 * owner. When a player breaks it, removedByPlayer leaves the block in place, func_180657_a marks
 * the tile harvested, spawns a stack carrying the tile's data, and then clears the block;
 * func_180663_b drops that stack only if the harvested flag is still unset, so each break yields
 * one data-carrying drop. FACING is stored in metadata, and a 0–15 value reports how many
 * purchases the stock still covers.
 */
package com.drararia.block;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.init.ModTabs;
import com.drararia.tile.TileVending;
import com.drararia.util.ChatUtil;
import com.drararia.util.Fmt;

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
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.stats.StatList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.Rotation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * Торговый автомат: владелец открывает GUI и настраивает его,
 * остальные игроки покупают товар кликом. При сломе блок сохраняет
 * свои данные в выпавшем предмете.
 */
public class BlockVending extends Block {

    /**
     * Shared horizontal direction property; this block only ever stores horizontal values in it,
     * with NORTH as the default and as the fallback for bad metadata.
     */
    public static final PropertyDirection FACING = BlockHorizontal.field_185512_D;
    public static final String NAME = "vending";

    public BlockVending() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(3.5f);
        func_149752_b(6_000_000f);
        func_149672_a(SoundType.field_185852_e);
        setHarvestLevel("pickaxe", 1);
        func_149647_a(ModTabs.MAIN);
        this.func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH));
    }

    /**
     * Every placed block gets a fresh TileVending, but later methods still check the type with
     * instanceof before casting.
     */
    @Override
    public boolean hasTileEntity(IBlockState state) { return true; }

    @Nullable
    @Override
    public TileEntity createTileEntity(World world, IBlockState state) { return new TileVending(); }

    // ── Взаимодействие ────────────────────────────────────────────

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                    EnumHand hand, EnumFacing facing, float hitX, float hitY, float hitZ) {
        // When world.field_72995_K is set, the click is consumed with no effect, so ownership
        // checks and purchases run only on the other side.
        if (world.field_72995_K) return true;
        // Returning false here means neither the GUI nor a purchase happens while
        // player.func_70093_af() is true, not even for the owner.
        if (player.func_70093_af()) return false;

        TileEntity te = world.func_175625_s(pos);
        // The click is consumed silently if the tile is missing or the player is not an
        // EntityPlayerMP; that type is required for the cast passed to buy.
        if (!(te instanceof TileVending) || !(player instanceof EntityPlayerMP)) return true;
        TileVending vending = (TileVending) te;

        // The access check comes first, so anyone canAccess accepts always configures the machine
        // and can never buy from it.
        if (vending.canAccess(player)) {
            player.openGui(DraraRia.INSTANCE, 3, world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
            return true;
        }

        // Покупка
        buy(((EntityPlayerMP) player), vending, world, pos);
        return true;
    }

    /**
     * TileVending.buy does the actual charge and item transfer; this method only formats r into
     * text, and the sound plays only on OK.
     */
    private void buy(EntityPlayerMP player, TileVending vending, World world, BlockPos pos) {
        TileVending.BuyResult r = vending.buy(player);
        String msg;
        switch (r.status) {
            case OK:
                msg = "§a✔ §fОплата прошла §7| §c-" + Fmt.money(r.price)
                        + " §7| осталось: §e" + Fmt.money(r.balance)
                        + " §7| получено: §f" + r.itemName + " x" + r.amount;
                world.func_184133_a((EntityPlayer) null, pos, SoundEvents.field_187604_bf, SoundCategory.BLOCKS, 0.6f, 1.4f);
                break;
            case NO_MONEY:
                msg = "§c✖ Не хватает денег: нужно §f" + Fmt.money(r.price) + "§c, у тебя §f" + Fmt.money(r.balance);
                break;
            case OUT_OF_STOCK:
                msg = "§cТовар закончился"; break;
            case NOT_CONFIGURED:
                msg = "§eАвтомат ещё не настроен владельцем"; break;
            case DISABLED:
                msg = "§cБлоки продажи отключены на сервере"; break;
            // Any status without a case of its own falls back to this generic failure text.
            default:
                msg = "§cПокупка не прошла"; break;
        }
        // Every outcome, success or failure, ends in exactly one message to the buyer.
        player.func_146105_b(new TextComponentString(msg), true);
    }

    // ── Ставка / сохранение в ItemStack ───────────────────────────

    @Override
    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
        super.func_180633_a(world, pos, state, placer, stack);
        // Placement by a non-player, or on the field_72995_K side, leaves the owner unset here.
        if (world.field_72995_K || !(placer instanceof EntityPlayer)) return;
        EntityPlayer player = (EntityPlayer) placer;
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileVending)) return;
        TileVending vending = (TileVending) te;
        vending.setOwner(player.func_110124_au(), player.func_70005_c_());
        ChatUtil.send(player, "&aАвтомат установлен. Открыть можешь только ты, остальные покупают кликом."
                + " &7Вход для автоматики — грань с красной точкой.");
    }

    /**
     * The tile's writeItemTag output goes under "BlockEntityTag", the key that vanilla block items
     * copy into the tile entity when the stack is placed again.
     */
    private ItemStack makeDrop(TileVending vending) {
        ItemStack drop = new ItemStack(this);
        NBTTagCompound tag = vending.writeItemTag();
        drop.func_77983_a("BlockEntityTag", tag);
        return drop;
    }

    @Override
    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player, boolean willHarvest) {
        // When willHarvest is true, the block and its tile are kept so func_180657_a can still
        // read the tile; the removal happens at the end of that method.
        if (willHarvest) return true;
        return super.removedByPlayer(state, world, pos, player, willHarvest);
    }

    @Override
    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state, @Nullable TileEntity te, ItemStack tool) {
        if (te instanceof TileVending && !world.field_72995_K) {
            TileVending vending = (TileVending) te;
            // The flag must be set before the removal below, because that removal reaches
            // func_180663_b, which would otherwise spawn a second copy.
            vending.setHarvested(true);
            // No drop is spawned when player.field_71075_bZ.field_75098_d is set, but the block is
            // still removed below.
            if (!player.field_71075_bZ.field_75098_d) {
                func_180635_a(world, pos, makeDrop(vending));
            }
            // super is skipped on this branch, so the stat and the 0.005f call are made here
            // instead.
            player.func_71029_a(StatList.func_188055_a(this));
            player.func_71020_j(0.005f);
        } else {
            super.func_180657_a(world, player, pos, state, te, tool);
        }
        // removedByPlayer оставил блок на месте ради дропа — убираем его здесь.
        world.func_175698_g(pos);
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // The tile is read before super runs. A drop is spawned here only for removals that never
        // passed through func_180657_a, for example when willHarvest was false.
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileVending && !world.field_72995_K) {
            TileVending vending = (TileVending) te;
            // Дроп, если его ещё не выдал func_180657_a
            if (!vending.isHarvested()) {
                func_180635_a(world, pos, makeDrop(vending));
            }
        }
        super.func_180663_b(world, pos, state);
    }

    @Override
    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state, int fortune) {
        // ничего — дроп с данными выдаётся через makeDrop
    }

    @Override
    public ItemStack func_185473_a(World world, BlockPos pos, IBlockState state) {
        // Returns a data-carrying stack when a TileVending is present, otherwise a plain one.
        TileEntity te = world.func_175625_s(pos);
        if (te instanceof TileVending) return makeDrop((TileVending) te);
        return new ItemStack(this);
    }

    // ── Защита ────────────────────────────────────────────────────

    public static boolean canBreak(World world, BlockPos pos, EntityPlayer player) {
        // Breaking is allowed when protection is off in EcoConfig or no TileVending is present;
        // otherwise the tile's own canBreak decides.
        if (!EcoConfig.vendingProtectFromOthers) return true;
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileVending)) return true;
        return ((TileVending) te).canBreak(player);
    }

    // ── Ориентация / damage value ─────────────────────────────────

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, FACING);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        EnumFacing facing = EnumFacing.func_82600_a(meta);
        // Vertical values decoded from meta become NORTH, so FACING never holds UP or DOWN even
        // for stray metadata.
        if (facing.func_176740_k() == EnumFacing.Axis.Y) facing = EnumFacing.NORTH;
        return func_176223_P().func_177226_a(FACING, facing);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        // Meta is the facing's func_176745_a index, which func_176203_a decodes back to the same
        // horizontal facing.
        return state.func_177229_b(FACING).func_176745_a();
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ, int meta, EntityLivingBase placer) {
        return func_176223_P().func_177226_a(FACING, placer.func_174811_aO().func_176734_d());
    }

    @Override
    public IBlockState func_185499_a(IBlockState state, Rotation rot) {
        // Rotation and mirroring change only FACING; the tile's data is left untouched.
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
        if (!(te instanceof TileVending)) return 0;
        TileVending vending = (TileVending) te;
        int stock = vending.countStock();
        if (stock <= 0) return 0;
        // The value is the number of whole purchases left in stock, clamped to 1..15; max(1,
        // amount) guards against an amount of 0. For example, stock 40 with amount 8 gives 5,
        // stock 3 with amount 8 gives 0, which is raised to 1, and stock 500 with amount 1 gives
        // 15. Only an empty stock yields 0.
        return Math.max(1, Math.min(15, stock / Math.max(1, vending.getAmount())));
    }

    @Override
    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) {
        // No entity of any kind may destroy this block.
        return false;
    }
}
