/*
 * Defines an invisible, walk-through marker block whose 16 kinds are stored as metadata 0 to 15.
 * The id, title, hint and color of each kind live in parallel arrays indexed by that same number.
 * Each placed marker gets a TileMarker that records the placer's yaw, and an admin using it with
 * the main hand on the server opens MarkerScreen. Only the light kind emits light, and only admins
 * get a nonzero break value.
 */
package com.drararia.dev;

import com.drararia.init.ModTabs;
import com.drararia.util.Perms;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Маркер: невидимый блок без коллизии, 16 типов по метаданным; админ открывает экран настройки. */
public class BlockMarker extends Block {

    public static final String NAME = "marker";
    /**
     * The kind property; its range of 0 to 15 uses the full four bits of metadata.
     */
    public static final PropertyInteger TYPE = PropertyInteger.func_177719_a("type", 0, 15);

    /**
     * Kind numbers double as metadata values and as indexes into IDS, TITLES, HINTS and COLORS, so
     * all four arrays keep 16 entries in this order.
     */
    public static final int SPAWN = 0, TEAM_RED = 1, TEAM_BLUE = 2, CHECKPOINT = 3, FINISH = 4;
    public static final int KILL = 5, ITEM = 6, MOB = 7, NPC = 8, CAMERA = 9, PATH = 10, CONNECTOR = 11;
    public static final int LIGHT = 12, SOUND = 13, TEXT = 14, CUSTOM = 15;

    /**
     * Lowercase keys per kind; for example, index 9 (CAMERA) is "camera".
     */
    public static final String[] IDS = {"spawn", "team_red", "team_blue", "checkpoint", "finish",
            "kill", "item", "mob", "npc", "camera", "path", "connector", "light", "sound", "text", "custom"};
    /**
     * Display names per kind, in the same order as IDS.
     */
    public static final String[] TITLES = {"Точка появления", "Появление: красные", "Появление: синие",
            "Чекпоинт", "Финиш", "Зона смерти", "Место предмета", "Место моба",
            "Место NPC", "Точка камеры", "Точка пути", "Стык структуры", "Невидимый свет", "Звук", "Надпись в мире", "Свой маркер"};
    /**
     * Hints shown per kind; several describe the data string a marker holds, such as an item id
     * with a count or a sound with a volume.
     */
    public static final String[] HINTS = {
            "Где появляются игроки (в своих играх)",
            "Старт команды красных",
            "Старт команды синих",
            "Точка сохранения в своих играх",
            "Дошёл сюда — финишировал",
            "Коснулся — выбыл/назад на точку",
            "Данные: предмет (minecraft:apple 3) — появляется в игре",
            "Данные: моб (minecraft:zombie)",
            "Данные: id NPC — где он стоит в шаблоне",
            "Имя — точка катсцены (имя_1, имя_2…), поворот — куда смотрит камера",
            "Точки пути для NPC и спутников (имя_1, имя_2…)",
            "Данные: группа — куда пристыковываются комнаты при генерации",
            "Свет 15 без факела",
            "Данные: звук и громкость (minecraft:block.water.ambient 1)",
            "Данные: текст (| — новая строка, & — цвета). Видна всем",
            "Для своих сценариев"};
    /**
     * RGB colors per kind, written as 0xRRGGBB; index 1 (TEAM_RED) is 0xFF4040.
     */
    public static final int[] COLORS = {0x40FF40, 0xFF4040, 0x4080FF, 0xFFE040, 0xFFD700,
            0xFF2020, 0x40FFFF, 0xA040FF, 0x40FF90, 0xFFFFFF, 0x90C0FF, 0xFF9020,
            0xFFFF90, 0xFF80C0, 0xE0E0E0, 0xC0C0C0};

    /** Рамка выделения маркера. */
    private static final AxisAlignedBB BOX = new AxisAlignedBB(0.25, 0.25, 0.25, 0.75, 0.75, 0.75);

    public BlockMarker() {
        super(Material.field_175972_I);
        setRegistryName("drararia", NAME);
        func_149663_c("drararia." + NAME);
        func_149711_c(0.1F);
        func_149752_b(6000000.0F);
        func_149672_a(SoundType.field_185853_f);
        func_149647_a(ModTabs.MAIN);
        // The default state is the SPAWN kind (0).
        func_180632_j(this.field_176227_L.func_177621_b().func_177226_a(TYPE, SPAWN));
    }

    @Override
    public boolean hasTileEntity(final IBlockState state) {
        return true;
    }

    @Nullable
    @Override
    public TileEntity createTileEntity(final World world, final IBlockState state) {
        return new TileMarker();
    }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, new IProperty[] {TYPE});
    }

    @Override
    public IBlockState func_176203_a(final int meta) {
        // Masks to the low four bits so any meta fits the 0–15 range of TYPE: meta 18 becomes 2,
        // which is TEAM_BLUE.
        return this.func_176223_P().func_177226_a(TYPE, meta & 0xF);
    }

    @Override
    public int func_176201_c(final IBlockState state) {
        return state.func_177229_b(TYPE).intValue();
    }

    @Override
    public int func_180651_a(final IBlockState state) {
        // Returns the same value as the metadata encoding, which is the kind number 0–15.
        return func_176201_c(state);
    }

    @Override
    public void func_149666_a(final CreativeTabs tab, final NonNullList<ItemStack> items) {
        // Adds one stack per kind, with the kind number 0–15 as the stack's damage value, matching
        // the metadata decode above.
        for (int i = 0; i < 16; i++) {
            items.add(new ItemStack(this, 1, i));
        }
    }

    @Override
    public EnumBlockRenderType func_149645_b(final IBlockState state) {
        return EnumBlockRenderType.INVISIBLE; // модель не рисуется
    }

    @Override
    public boolean func_149662_c(final IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(final IBlockState state) {
        return false;
    }

    @Nullable
    @Override
    public AxisAlignedBB func_180646_a(final IBlockState state, final IBlockAccess world, final BlockPos pos) {
        return field_185506_k; // без коллизии — сквозь маркер можно пройти
    }

    @Override
    public AxisAlignedBB func_185496_a(final IBlockState state, final IBlockAccess source, final BlockPos pos) {
        return BOX; // рамка для выделения и кликов
    }

    @Override
    public boolean func_176205_b(final IBlockAccess world, final BlockPos pos) {
        return true; // проходим для сущностей
    }

    @Override
    public boolean func_176200_f(final IBlockAccess world, final BlockPos pos) {
        return false; // не заменяется при установке другого блока на его место
    }

    @Override
    public int getLightValue(final IBlockState state, final IBlockAccess world, final BlockPos pos) {
        // Only kind 12 (LIGHT, written here as a literal) gives light 15; every other kind, and
        // any state of another block, gives 0.
        return state.func_177230_c() == this && state.func_177229_b(TYPE).intValue() == 12 ? 15 : 0;
    }

    @Override
    public void func_180633_a(final World world, final BlockPos pos, final IBlockState state, final EntityLivingBase placer, final ItemStack stack) {
        final TileEntity te = world.func_175625_s(pos);
        // Runs only on the server: the placer's yaw is stored on the tile and changed() is called;
        // the camera hint treats this rotation as the direction the camera looks.
        if (!world.field_72995_K && te instanceof TileMarker) {
            ((TileMarker) te).yaw = placer.field_70177_z;
            ((TileMarker) te).changed();
        }
    }

    @Override
    public boolean func_180639_a(final World world, final BlockPos pos, final IBlockState state, final EntityPlayer player, final EnumHand hand, final EnumFacing facing, final float hitX, final float hitY, final float hitZ) {
        if (world.field_72995_K) {
            return Perms.isAdmin(player) || player.func_184812_l_(); // на клиенте клик засчитывается только админу или в творческом
        }
        // On the server, only an admin using the main hand opens MarkerScreen; everyone else gets
        // false, so the use is reported as not handled.
        if (hand == EnumHand.MAIN_HAND && player instanceof EntityPlayerMP && Perms.isAdmin(player)) {
            new MarkerScreen((EntityPlayerMP) player, pos.func_185334_h()).open();
            return true;
        }
        return false;
    }

    @Override
    public float func_180647_a(final IBlockState state, final EntityPlayer player, final World world, final BlockPos pos) {
        // Ломать может только админ
        return Perms.isAdmin(player) ? 1.0F : 0.0F;
    }

    @Override
    public boolean canEntityDestroy(final IBlockState state, final IBlockAccess world, final BlockPos pos, final Entity entity) {
        // No entity may destroy a marker, whatever its kind.
        return false;
    }
}
