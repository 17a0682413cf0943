// Stand-in for Minecraft 1.12.2's Block: only what the mod calls.
package net.minecraft.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.block.material.Material;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.item.EntityItem;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.NonNullList;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistryEntry;

public class Block extends IForgeRegistryEntry.Impl<Block> {
    /** Name lookup over the block registry. */
    public static final NameRegistry field_149771_c = new NameRegistry();
    /** No bounding box. */
    public static final AxisAlignedBB field_185506_k = null;
    /** The full cube. */
    public static final AxisAlignedBB field_185505_j = new AxisAlignedBB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);

    // Numeric ids in creation order from 1; the first air block gets 0.
    private static final List<Block> BY_ID = new ArrayList<>();
    private static final Map<Block, Integer> IDS = new IdentityHashMap<>();

    protected final Material field_149764_J;
    protected final BlockStateContainer field_176227_L;
    protected SoundType field_149762_H = SoundType.field_185851_d;
    protected float field_149782_v;
    protected float field_149781_w;
    protected int field_149786_r;
    protected int field_149784_t;
    protected boolean field_149789_z = true;
    private IBlockState defaultState;
    private CreativeTabs displayOnCreativeTab;
    private String unlocalizedName = "null";
    private String harvestTool;
    private int harvestLevel = -1;

    public Block(Material material) {
        this.field_149764_J = material;
        // Ids here follow construction order, with 0 for the first air-material block; the game
        // takes them from Forge's block registry.
        synchronized (BY_ID) {
            if (BY_ID.isEmpty()) BY_ID.add(null);
            if (material == Material.field_151579_a && BY_ID.get(0) == null) {
                BY_ID.set(0, this);
                IDS.put(this, 0);
            } else {
                IDS.put(this, BY_ID.size());
                BY_ID.add(this);
            }
        }
        this.field_176227_L = func_180661_e();
        this.defaultState = field_176227_L.func_177621_b();
        this.field_149786_r = material == Material.field_151579_a ? 0 : 255;
    }

    // ---- ids and lookups ----

    public static int func_149682_b(Block block) {
        Integer id = block == null ? null : IDS.get(block);
        return id == null ? 0 : id;
    }

    public static Block func_149729_e(int id) {
        Block b = id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
        return b == null ? Blocks.field_150350_a : b;
    }

    /** State id: block id in the low 12 bits, meta above. */
    public static int func_176210_f(IBlockState state) {
        Block block = state.func_177230_c();
        return func_149682_b(block) + (block.func_176201_c(state) << 12);
    }

    public static IBlockState func_176220_d(int id) {
        Block block = func_149729_e(id & 4095);
        return block.func_176203_a(id >> 12 & 15);
    }

    @Nullable
    public static Block func_149684_b(String name) {
        ResourceLocation key = new ResourceLocation(name);
        if (ForgeRegistries.BLOCKS.containsKey(key)) return ForgeRegistries.BLOCKS.getValue(key);
        try {
            return func_149729_e(Integer.parseInt(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Drops a stack into the world as an item entity. */
    public static void func_180635_a(World world, BlockPos pos, ItemStack stack) {
        if (world == null || world.field_72995_K || stack == null || stack.func_190926_b()) return;
        // The game offsets the drop randomly, sets a pickup delay and checks the doTileDrops rule;
        // here the item sits at the block centre without any of these.
        EntityItem item = new EntityItem(world);
        item.func_92058_a(stack);
        item.func_70107_b(pos.func_177958_n() + 0.5, pos.func_177956_o() + 0.5, pos.func_177952_p() + 0.5);
        world.func_72838_d(item);
    }

    // ---- states ----

    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this);
    }


    public final IBlockState func_176223_P() {
        return defaultState;
    }

    protected final void func_180632_j(IBlockState state) {
        this.defaultState = state;
    }

    public IBlockState func_176203_a(int meta) {
        return func_176223_P();
    }

    /**
     * Every state is meta 0 here; the game throws IllegalArgumentException for a block with
     * properties that does not override this.
     */
    public int func_176201_c(IBlockState state) {
        return 0;
    }

    public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state;
    }

    public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        return state;
    }

    public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        return state;
    }

    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY, float hitZ,
                                     int meta, EntityLivingBase placer) {
        return func_176203_a(meta);
    }

    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing facing, float hitX, float hitY,
                                            float hitZ, int meta, EntityLivingBase placer, EnumHand hand) {
        return func_180642_a(world, pos, facing, hitX, hitY, hitZ, meta, placer);
    }

    // ---- settings (chaining) ----

    public Block func_149663_c(String name) {
        this.unlocalizedName = name;
        return this;
    }

    public String func_149739_a() {
        return "tile." + unlocalizedName;
    }


    public Block func_149711_c(float hardness) {
        this.field_149782_v = hardness;
        if (field_149781_w < hardness * 5.0F) field_149781_w = hardness * 5.0F;
        return this;
    }

    public Block func_149752_b(float resistance) {
        this.field_149781_w = resistance * 3.0F;
        return this;
    }


    public Block func_149672_a(SoundType sound) {
        this.field_149762_H = sound;
        return this;
    }

    public Block func_149647_a(CreativeTabs tab) {
        this.displayOnCreativeTab = tab;
        return this;
    }


    public Block func_149715_a(float value) {
        this.field_149784_t = (int) (15.0F * value);
        return this;
    }


    /** Forge: the tool and level needed to harvest this block. */
    public void setHarvestLevel(String toolClass, int level) {
        this.harvestTool = toolClass;
        this.harvestLevel = level;
    }

    @Nullable
    public String getHarvestTool(IBlockState state) {
        return harvestTool;
    }

    public int getHarvestLevel(IBlockState state) {
        return harvestLevel;
    }

    // ---- properties asked through the state ----

    public Material func_149688_o(IBlockState state) {
        return field_149764_J;
    }

    public int func_149750_m(IBlockState state) {
        return field_149784_t;
    }

    /** An opaque cube; air is none (the build tool's surface is air right above an opaque block). */
    public boolean func_149662_c(IBlockState state) {
        // The game's base answers true and air overrides it; here the material alone decides.
        return field_149764_J != Material.field_151579_a;
    }

    public boolean func_149686_d(IBlockState state) {
        return true;
    }

    public EnumBlockRenderType func_149645_b(IBlockState state) {
        return EnumBlockRenderType.MODEL;
    }

    public BlockRenderLayer func_180664_k() {
        return BlockRenderLayer.SOLID;
    }

    public boolean canRenderInLayer(IBlockState state, BlockRenderLayer layer) {
        return func_180664_k() == layer;
    }

    public boolean func_176225_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // Always true here; the game hides faces covered by a neighbour.
        return true;
    }

    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        return field_185505_j;
    }

    @Nullable
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return func_185496_a(state, world, pos);
    }

    /** Adds the block's collision box (at pos) when it meets the entity's box; blocks one can walk through add none. */
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
                              List<AxisAlignedBB> collidingBoxes, @Nullable Entity entity, boolean isActualState) {
        // The game adds the box whatever the material, relying on a null box for walk-through
        // blocks; here any material that does not block movement adds nothing.
        if (!field_149764_J.func_76230_c()) return;
        AxisAlignedBB box = func_180646_a(state, world, pos);
        if (box == null) return;
        AxisAlignedBB at = box.func_186670_a(pos);
        if (entityBox.func_72326_a(at)) collidingBoxes.add(at);
    }

    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        return func_149686_d(state) ? BlockFaceShape.SOLID : BlockFaceShape.UNDEFINED;
    }

    public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return field_149764_J != Material.field_151579_a
                && func_193383_a(world, state, pos, side) == BlockFaceShape.SOLID;
    }

    public boolean func_176205_b(IBlockAccess world, BlockPos pos) {
        return !field_149764_J.func_76230_c();
    }

    public boolean func_176200_f(IBlockAccess world, BlockPos pos) {
        return field_149764_J.isReplaceable();
    }

    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state.func_185906_d();
    }

    public int getLightOpacity(IBlockState state, IBlockAccess world, BlockPos pos) {
        return field_149786_r;
    }

    public SoundType func_185467_w() {
        return field_149762_H;
    }

    public SoundType getSoundType(IBlockState state, World world, BlockPos pos, @Nullable Entity entity) {
        return func_185467_w();
    }

    public float func_176195_g(IBlockState state, World world, BlockPos pos) {
        return field_149782_v;
    }

    public float getExplosionResistance(World world, BlockPos pos, @Nullable Entity exploder, Explosion explosion) {
        return field_149781_w / 5.0F;
    }

    public float func_180647_a(IBlockState state, EntityPlayer player, World world, BlockPos pos) {
        // The game multiplies by the player's dig speed and divides by 100 instead of 30 when the
        // block can't be harvested; here hardness 2 always gives 1 / 2 / 30, about 0.0167.
        float hardness = state.func_177230_c().func_176195_g(state, world, pos);
        if (hardness < 0.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        return 1.0F / hardness / 30.0F;
    }

    public boolean canEntityDestroy(IBlockState state, IBlockAccess world, BlockPos pos, Entity entity) {
        return true;
    }

    // ---- redstone ----

    public boolean func_149744_f(IBlockState state) {
        return false;
    }

    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return 0;
    }

    public int func_176211_b(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        return 0;
    }

    public boolean canConnectRedstone(IBlockState state, IBlockAccess world, BlockPos pos, @Nullable EnumFacing side) {
        return state.func_177230_c().func_149744_f(state) && side != null;
    }

    public boolean func_149740_M(IBlockState state) {
        return false;
    }

    public int func_180641_l(IBlockState state, World world, BlockPos pos) {
        return 0;
    }

    // ---- tile entities ----

    public boolean hasTileEntity(IBlockState state) {
        // Always false here; Forge's base is true for an ITileEntityProvider block.
        return false;
    }

    @Nullable
    public TileEntity createTileEntity(World world, IBlockState state) {
        return null;
    }

    // ---- interaction and life cycle ----

    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player, EnumHand hand,
                                 EnumFacing facing, float hitX, float hitY, float hitZ) {
        return false;
    }


    public void func_180633_a(World world, BlockPos pos, IBlockState state, EntityLivingBase placer, ItemStack stack) {
    }

    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
    }

    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        if (hasTileEntity(state) && !(this instanceof BlockContainer)) world.func_175713_t(pos);
    }

    public void func_180634_a(World world, BlockPos pos, IBlockState state, Entity entity) {
    }

    /** A scheduled tick for this block (see World.func_175684_a). */
    public void func_180650_b(World world, BlockPos pos, IBlockState state, Random rand) {
    }

    public boolean removedByPlayer(IBlockState state, World world, BlockPos pos, EntityPlayer player,
                                   boolean willHarvest) {
        return world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), world.field_72995_K ? 11 : 3);
    }

    public void func_180657_a(World world, EntityPlayer player, BlockPos pos, IBlockState state,
                              @Nullable TileEntity te, ItemStack tool) {
        // The game also counts the statistic, adds exhaustion, honours Silk Touch and takes
        // fortune from the tool; here only fortune 0 drops.
        func_176226_b(world, pos, state, 0);
    }

    /** Drops the block's items into the world. */
    public final void func_176226_b(World world, BlockPos pos, IBlockState state, int fortune) {
        // The game goes through dropBlockAsItemWithChance, firing Forge's HarvestDropsEvent; none
        // fires here.
        if (world.field_72995_K) return;
        NonNullList<ItemStack> drops = NonNullList.func_191196_a();
        getDrops(drops, world, pos, state, fortune);
        for (ItemStack stack : drops) func_180635_a(world, pos, stack);
    }

    public void getDrops(NonNullList<ItemStack> drops, IBlockAccess world, BlockPos pos, IBlockState state,
                         int fortune) {
        // The game asks quantityDropped and uses the world's random; here at most one item drops.
        Item item = func_180660_a(state, new Random(), fortune);
        if (item != null && item != Item.func_150898_a(Blocks.field_150350_a)) {
            drops.add(new ItemStack(item, 1, func_180651_a(state)));
        }
    }

    public Item func_180660_a(IBlockState state, Random rand, int fortune) {
        return Item.func_150898_a(this);
    }

    public int func_180651_a(IBlockState state) {
        return 0;
    }

    public ItemStack func_185473_a(World world, BlockPos pos, IBlockState state) {
        return new ItemStack(Item.func_150898_a(this), 1, func_180651_a(state));
    }

    public ItemStack getPickBlock(IBlockState state, @Nullable RayTraceResult target, World world, BlockPos pos,
                                  @Nullable EntityPlayer player) {
        return func_185473_a(world, pos, state);
    }

    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        items.add(new ItemStack(this));
    }

    @Override
    public String toString() {
        return "Block{" + getRegistryName() + "}";
    }

    /** The name registry of blocks, backed by Forge's block registry. */
    public static class NameRegistry {
        /** Whether a block is registered under the name. */
        public boolean func_148741_d(ResourceLocation name) {
            return ForgeRegistries.BLOCKS.containsKey(name);
        }

        /** The block under the name, or null. */
        @Nullable
        public Block func_82594_a(ResourceLocation name) {
            // An unknown name gives null here; the game's defaulted registry gives air.
            return ForgeRegistries.BLOCKS.containsKey(name) ? ForgeRegistries.BLOCKS.getValue(name) : null;
        }
    }
}
