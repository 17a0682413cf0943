/*
 * Lets a player mark a box with two right-clicks on blocks, then start or stop a fill job over it
 * with a sneaking right-click. Points are stored in Selection under the player's func_110124_au()
 * and TOOL. startOrStop is the shared toggle, reached both from a block click and from a click
 * with no block. It cancels a running FillJobs job or starts one from the completed selection.
 * Only the server does any of this.
 */
package com.drararia.item;

import com.drararia.content.FillJobs;
import com.drararia.init.ModTabs;
import com.drararia.util.ChatUtil;
import com.drararia.util.Selection;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/**
 * Палочка заполнения: две точки, потом Shift+ПКМ заполняет область
 * блоком из второй руки (расход ×2). Повторный Shift+ПКМ — остановить.
 */
public class ItemFillWand extends Item {

    /**
     * Selection stores entries per tool key, and this is the key this wand reads and writes.
     */
    public static final String TOOL = "fill";

    public ItemFillWand() {
        setRegistryName("drararia", "fill_wand");
        func_77655_b("drararia.fill_wand");
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
        func_77664_n();
    }

    @Override
    public EnumActionResult onItemUseFirst(EntityPlayer player, World world, BlockPos pos, EnumFacing side,
            float hitX, float hitY, float hitZ, EnumHand hand) {
        // Off-hand clicks pass, so only the wand in the main hand sets points; the tooltip expects
        // the fill block in the other hand.
        if (hand != EnumHand.MAIN_HAND) {
            return EnumActionResult.PASS;
        }
        if (!world.field_72995_K && player instanceof EntityPlayerMP) {
            EntityPlayerMP p = (EntityPlayerMP) player;
            // A sneaking click on a block toggles the job and records no point.
            if (p.func_70093_af()) {
                startOrStop(p);
                return EnumActionResult.SUCCESS;
            }
            // click decides the step. Any step other than FIRST is treated as the second point,
            // and the summary falls back to "?" when get returns null.
            Selection.Step step = Selection.click(p.func_110124_au(), TOOL, p.field_71093_bK, pos);
            if (step == Selection.Step.FIRST) {
                ChatUtil.actionBar(p, "&eТочка 1: &f" + pos.func_177958_n() + " " + pos.func_177956_o() + " " + pos.func_177952_p());
            } else {
                Selection.Sel sel = Selection.get(p.func_110124_au(), TOOL);
                ChatUtil.send(p, "&eТочка 2. Область: &f" + (sel == null ? "?" : sel.describe())
                        + " &7— Shift+ПКМ, чтобы заполнить блоком из второй руки (расход ×2).");
            }
        }
        return EnumActionResult.SUCCESS;
    }

    /**
     * Handles the sneaking main-hand click when no block is used, so a fill can be toggled without
     * aiming at a block.
     */
    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack stack = player.func_184586_b(hand);
        if (hand == EnumHand.MAIN_HAND && !world.field_72995_K && player.func_70093_af()
                && player instanceof EntityPlayerMP) {
            startOrStop((EntityPlayerMP) player);
        }
        return new ActionResult<>(EnumActionResult.SUCCESS, stack);
    }

    /**
     * A running job is checked first, so a second sneaking click stops the fill instead of
     * starting another over the same selection.
     */
    private static void startOrStop(EntityPlayerMP p) {
        if (FillJobs.running(p.func_110124_au())) {
            FillJobs.cancel(p.func_110124_au());
            ChatUtil.send(p, "&eЗаполнение остановлено.");
            return;
        }
        // The selection must be complete for the player's current field_71093_bK; with null
        // nothing starts and the player is asked to pick both corners.
        Selection.Sel sel = Selection.complete(p.func_110124_au(), TOOL, p.field_71093_bK);
        if (sel == null) {
            ChatUtil.send(p, "&cСначала выдели область: ПКМ по двум углам.");
            return;
        }
        FillJobs.start(p, sel);
    }

    /**
     * Returning true stops breaking with the wand; the creative override below does the same in
     * creative.
     */
    @Override
    public boolean onBlockStartBreak(ItemStack itemstack, BlockPos pos, EntityPlayer player) {
        return true;
    }

    @Override
    public boolean canDestroyBlockInCreative(World world, BlockPos pos, ItemStack stack, EntityPlayer player) {
        return false;
    }

    @Override
    @SideOnly(Side.CLIENT)
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip,
                               ITooltipFlag flag) {
        tooltip.add("§7ПКМ по блоку — точка 1, ПКМ ещё раз — точка 2.");
        tooltip.add("§7Shift+ПКМ — заполнить пустоту блоком из второй руки.");
        tooltip.add("§6Тратит по 2 блока за каждый поставленный.");
        tooltip.add("§8Shift+ПКМ во время работы — остановить.");
    }
}
