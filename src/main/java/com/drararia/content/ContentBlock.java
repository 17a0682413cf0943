/*
 * One block class serves every custom-content slot: each instance is bound to a slot number, and
 * every property the game asks for is read from CustomContent.blockDef(slot) at the moment of the
 * call. When a slot has no definition, the getters fall back to fixed defaults that make it an
 * ordinary solid cube: hardness 1.5, resistance 6, no light. The shape, cutout and translucent
 * flags of a definition drive the related answers together (opacity, full cube, collision, render
 * layer, face culling), so they stay consistent with each other when a definition changes.
 */
package com.drararia.content;

import com.drararia.init.ModTabs;

import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.Entity;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.NonNullList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.Explosion;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Универсальный блок кастомного контента: поведение задаётся данными слота.
 * Геттеры берут определение свежим каждый раз, так что правка определения
 * сразу действует и на уже поставленные блоки.
 */
public class ContentBlock extends Block {

    /**
     * A smaller box (0.15 to 0.85 on each side, 0.85 high) used as the selection outline of
     * "cross" shaped blocks.
     */
    private static final AxisAlignedBB CROSS = new AxisAlignedBB(0.15, 0, 0.15, 0.85, 0.85, 0.85);

    /**
     * The slot number links this block to its definition and to its registry name cslot_<slot>.
     */
    public final int slot;

    /**
     * All slots share one unlocalized name; the name players see comes from the definition through
     * ContentItemBlock.
     */
    public ContentBlock(int slot) {
        super(Material.field_151576_e);
        this.slot = slot;
        setRegistryName("drararia", "cslot_" + slot);
        func_149663_c("drararia.cslot");
        func_149711_c(1.5f);
        func_149647_a(ModTabs.MAIN);
    }

    /** Живое определение из контента (null — для слота нет определения) */
    @Nullable
    ContentPack.BlockDef def() {
        return CustomContent.blockDef(slot);
    }

    /** Сплошной непрозрачный куб */
    private boolean solid() {
        ContentPack.BlockDef d = def();
        // A missing definition counts as solid. Otherwise only "cube" and "column" count, and only
        // when neither cutout nor translucent is set: a translucent cube is not solid.
        return d == null || ("cube".equals(d.shape) || "column".equals(d.shape))
                && !d.cutout && !d.translucent;
    }

    @Override
    public float func_176195_g(IBlockState state, World world, BlockPos pos) {
        ContentPack.BlockDef d = def();
        // Hardness and resistance are read from the definition without clamping, so the
        // definition's values are used as they are.
        return d == null ? 1.5f : (float) d.hardness;
    }

    @Override
    public float getExplosionResistance(World world, BlockPos pos, @Nullable Entity exploder, Explosion explosion) {
        ContentPack.BlockDef d = def();
        return d == null ? 6.0f : (float) d.resistance;
    }

    @Override
    public int getLightValue(IBlockState state, IBlockAccess world, BlockPos pos) {
        ContentPack.BlockDef d = def();
        // Light is clamped to the game's 0–15 range: 20 becomes 15, and -3 becomes 0.
        return d == null ? 0 : Math.max(0, Math.min(15, d.light));
    }

    @Override
    public int getLightOpacity(IBlockState state, IBlockAccess world, BlockPos pos) {
        // A non-solid shape blocks no light at all, so light passes through cutout and translucent
        // blocks.
        return solid() ? 255 : 0;
    }

    @Override
    public SoundType getSoundType(IBlockState state, World world, BlockPos pos, @Nullable Entity entity) {
        ContentPack.BlockDef d = def();
        // A missing definition maps to "", so it falls through to the default sound, like any
        // unknown name.
        switch (d == null ? "" : d.sound) {
            case "wood":
                return SoundType.field_185848_a;
            case "metal":
                return SoundType.field_185852_e;
            case "glass":
                return SoundType.field_185853_f;
            case "grass":
                return SoundType.field_185850_c;
            case "sand":
                return SoundType.field_185855_h;
            case "cloth":
                return SoundType.field_185854_g;
            case "snow":
                return SoundType.field_185856_i;
            default:
                return SoundType.field_185851_d;
        }
    }

    @Override
    public boolean func_149662_c(IBlockState state) {
        return solid();
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        ContentPack.BlockDef d = def();
        // Only "cross" and "model" are treated as not a full cube; "glass" still is.
        return d == null || !"cross".equals(d.shape) && !"model".equals(d.shape);
    }

    @Nullable
    @Override
    public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        ContentPack.BlockDef d = def();
        // When collision is off, or the shape is "cross", the block returns field_185506_k;
        // otherwise it returns field_185505_j. func_176205_b below uses the same test, so the two
        // stay in step.
        if (d != null && (!d.collision || "cross".equals(d.shape))) {
            return field_185506_k;
        }
        return field_185505_j;
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess source, BlockPos pos) {
        ContentPack.BlockDef d = def();
        // Only "cross" gets the smaller CROSS outline; every other shape uses field_185505_j.
        return d != null && "cross".equals(d.shape) ? CROSS : field_185505_j;
    }

    @Override
    public boolean func_176205_b(IBlockAccess world, BlockPos pos) {
        ContentPack.BlockDef d = def();
        return d != null && (!d.collision || "cross".equals(d.shape));
    }

    @SideOnly(Side.CLIENT)
    @Override
    public BlockRenderLayer func_180664_k() {
        ContentPack.BlockDef d = def();
        if (d == null) {
            return BlockRenderLayer.SOLID;
        }
        // Translucent is checked before cutout, so a definition with both flags renders in the
        // TRANSLUCENT layer.
        if (d.translucent) {
            return BlockRenderLayer.TRANSLUCENT;
        }
        if (d.cutout || "cross".equals(d.shape) || "glass".equals(d.shape) || "model".equals(d.shape)) {
            return BlockRenderLayer.CUTOUT;
        }
        return BlockRenderLayer.SOLID;
    }

    @SideOnly(Side.CLIENT)
    @Override
    public boolean func_176225_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        ContentPack.BlockDef d = def();
        if (d != null && ("glass".equals(d.shape) || d.translucent)) {
            IBlockState other = world.func_180495_p(pos.func_177972_a(side));
            // Comparing with this means only neighbours of the same slot hide the shared face;
            // glass of another slot still draws it.
            if (other.func_177230_c() == this) {
                return false;   // внутренние грани стеклянного/прозрачного блока не рисуются
            }
        }
        return super.func_176225_a(state, world, pos, side);
    }

    @Override
    public Item func_180660_a(IBlockState state, Random rand, int fortune) {
        ContentPack.BlockDef d = def();
        // When dropsSelf is false, the block drops Items.field_190931_a; with no definition, it
        // drops its own item.
        return d != null && !d.dropsSelf ? Items.field_190931_a : Item.func_150898_a(this);
    }

    @Override
    public void func_149666_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        ContentPack.BlockDef d = def();
        // Slots with no definition, or with hidden set, are left out of the creative listing.
        if (d != null && !d.hidden) {
            items.add(new ItemStack(this));
        }
    }

}
