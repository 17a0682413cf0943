/*
 * One registered block stands for sixteen devices. The metadata holds TYPE (0–15), and every block
 * always gets a TileElectric that holds the live state. LIT is never written to metadata. It is
 * rebuilt from the tile's lit flag each time the actual state is asked for, and the light and
 * redstone methods read that same flag. On the server, a main-hand right click does one of four
 * things: it leaves a held wire to the wire handler, loads fuel into type 1, toggles type 3, or
 * opens the device screen.
 */
package com.drararia.electric;

import com.drararia.init.ModTabs;
import com.drararia.util.ChatUtil;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.init.SoundEvents;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/**
 * ЭЛЕКТРОНИКА — ОДИН РЕГИСТРИРУЕМЫЙ БЛОК, вид устройства задаётся метой TYPE (0–15);
 * поведение — в {@link TileElectric} и {@link ElectricGrid} по типу. Интерфейс
 * открывается правым кликом ({@link ElectricScreen}).
 *
 * <p>Инструмент прокладки проводов — кастомный предмет {@link ElectricFeature#wire()}.
 */
public class BlockElectric extends Block {

    public static final String NAME = "electric";
    /**
     * The 0–15 range fits the four metadata bits exactly, so every type survives a round trip
     * through meta.
     */
    public static final PropertyInteger TYPE = PropertyInteger.func_177719_a("type", 0, 15);
    /**
     * LIT is left out of metadata; its value comes from the tile entity in the actual-state method
     * below.
     */
    public static final PropertyBool LIT = PropertyBool.func_177716_a("lit");

    public BlockElectric() {
        super(Material.field_151573_f);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia.electric");
        func_149711_c(1.5F);
        func_149752_b(10F);
        func_149672_a(SoundType.field_185852_e);
        func_149647_a(ModTabs.MAIN);
        // A freshly placed block starts as type 0 and unlit until the tile entity says otherwise.
        func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(TYPE, 0).func_177226_a(LIT, false));
    }

    @Override
    public boolean hasTileEntity(IBlockState state) { return true; }

    @Nullable
    @Override
    public TileEntity createTileEntity(World world, IBlockState state) {
        return new TileElectric();
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, TYPE, LIT);
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Masking with 15 keeps any incoming meta inside TYPE's range, e.g. 18 & 15 gives type 2.
        return func_176223_P().func_177226_a(TYPE, meta & 15);
    }

    @Override
    public int func_176201_c(IBlockState state) {
        return state.func_177229_b(TYPE);
    }

    @Override
    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        TileEntity te = world.func_175625_s(pos);
        // LIT is false whenever no TileElectric sits at the position, so a missing tile shows the
        // block as off.
        return state.func_177226_a(LIT, te instanceof TileElectric && ((TileElectric) te).lit);
    }

    @Override
    public int func_180651_a(IBlockState state) { return func_176201_c(state); }

    @Override
    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        // One stack per type, with the item damage equal to the type, 0 to 15.
        for (int i = 0; i < 16; i++) items.add(new ItemStack(this, 1, i));
    }

    /* ---- свет ламп ---- */

    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        // The state passed in can belong to another block, which gives no light.
        if (state.func_177230_c() != this) return 0;
        int t = state.func_177229_b(TYPE);
        if (t != 12 && t != 14) return 0;
        TileEntity te = world.func_175625_s(pos);
        // Only lit types give light: type 12 gives 15 and type 14 gives 9; every other case gives
        // 0.
        return (te instanceof TileElectric && ((TileElectric) te).lit) ? (t == 12 ? 15 : 9) : 0;
    }

    /* ---- редстоун-выход ---- */

    @Override
    public boolean func_149744_f(IBlockState state) { return state.func_177229_b(TYPE) == 11; }

    @Override
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // Only type 11 emits a signal, at full strength 15 while its tile is lit, and the same on
        // every side.
        if (state.func_177229_b(TYPE) != 11) return 0;
        TileEntity te = world.func_175625_s(pos);
        return te instanceof TileElectric && ((TileElectric) te).lit ? 15 : 0;
    }

    @Override
    public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // Returns exactly what the method above gives for the same side.
        return func_180656_a(state, world, pos, side);
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
                                    EnumHand hand, EnumFacing facing, float hx, float hy, float hz) {
        // Off-hand clicks are swallowed with no action, so each click is handled only once, by the
        // main hand.
        if (hand != EnumHand.MAIN_HAND) return true;
        // The client returns true without doing anything; all state changes happen on the server.
        if (world.field_72995_K) return true;
        TileEntity te = world.func_175625_s(pos);
        if (!(te instanceof TileElectric) || !(player instanceof EntityPlayerMP)) return true;
        TileElectric t = (TileElectric) te;
        ItemStack held = player.func_184614_ca();

        // провод в руке — не открываем интерфейс, пусть Events прокладывает связь
        if (ElectricFeature.isWire(held)) return true;

        int type = state.func_177229_b(TYPE);

        // дизель: ПКМ с топливом в руке — закидываем один предмет в топку
        if (type == 1 && !held.func_190926_b()) {
            // A result of 0 means the item is not fuel, and the click falls through to the screen.
            int add = fuelOf(held);
            if (add > 0) {
                t.fuel += add;
                held.func_190918_g(1);
                t.changed();
                // For example, an item worth 1800 ticks adds 1800 to fuel, and the bar shows fuel
                // / 20, so 90 more seconds.
                ChatUtil.actionBar(player, "&eТоплива: " + (t.fuel / 20) + " сек");
                return true;
            }
        }
        // выключатель: щелчок без приседа включает/выключает
        if (type == 3 && !player.func_70093_af()) {
            // A crouching click skips the toggle and falls through to open the screen.
            t.on = !t.on;
            t.changed();
            // The click pitch is 0.7 when switching on and 0.5 when switching off.
            world.func_184133_a(null, pos, SoundEvents.field_187750_dc, SoundCategory.BLOCKS,
                    0.5F, t.on ? 0.7F : 0.5F);
            ChatUtil.actionBar(player, t.on ? "&aВключено" : "&7Выключено");
            return true;
        }

        new ElectricScreen((EntityPlayerMP) player, pos.func_185334_h()).open();
        return true;
    }

    /** Сколько тиков даёт предмет в дизельную топку. */
    static int fuelOf(ItemStack s) {
        // Returns ticks of fuel per single item; any item not listed, and one listed item
        // explicitly, give 0.
        Item i = s.func_77973_b();
        if (i == Items.field_151044_h) return 1800;
        if (i == BlockItem.of(Blocks.field_150402_ci)) return 18000;
        if (i == Items.field_151129_at) return 0;
        if (i == BlockItem.of(Blocks.field_150364_r) || i == BlockItem.of(Blocks.field_150363_s)) return 600;
        if (i == BlockItem.of(Blocks.field_150344_f)) return 160;
        if (i == Items.field_151072_bj) return 2400;
        return 0;
    }

    /** Item по блоку. */
    private static final class BlockItem {
        static Item of(Block b) {
            return Item.func_150898_a(b);
        }
    }
}
