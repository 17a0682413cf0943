/*
 * One item class serves every custom-content item slot; each property is read from
 * CustomContent.itemDef(slot) at call time. Right-click is where the real work happens: on the
 * server it starts the definition's script steps through ScriptRunner, then applies the cooldown
 * and consumes one item. Slots with no definition stay out of the creative tab and show a
 * placeholder name.
 */
package com.drararia.content;

import com.drararia.init.ModTabs;
import com.drararia.script.ScriptRunner;
import com.drararia.util.ChatUtil;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ActionResult;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumHand;
import net.minecraft.util.NonNullList;
import net.minecraft.world.World;

/**
 * Универсальный предмет кастомного контента. Клик → исполнение steps
 * из определения; без шагов клик не обрабатывается.
 */
public class ContentItem extends Item {

    public final int slot;

    public ContentItem(int slot) {
        this.slot = slot;
        setRegistryName("drararia", "citem_" + slot);
        func_77655_b("drararia.citem");
        func_77637_a(ModTabs.MAIN);
    }

    @Nullable
    ContentPack.ItemDef def() {
        return CustomContent.itemDef(slot);
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        ContentPack.ItemDef d = def();
        return d == null ? "Пустой слот предмета " + slot : ChatUtil.color(d.name);
    }

    @Override
    public int getItemStackLimit(ItemStack stack) {
        ContentPack.ItemDef d = def();
        // The stack size is clamped to 1–64: a maxStack of 0 gives 1, and 100 gives 64.
        return d == null ? 64 : Math.max(1, Math.min(64, d.maxStack));
    }

    @Override
    public boolean func_77636_d(ItemStack stack) {
        ContentPack.ItemDef d = def();
        return d != null && d.glow;
    }

    @Override
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
        ContentPack.ItemDef d = def();
        if (d == null) {
            return;
        }
        // Each lore line gets the &7 prefix before colour codes are applied, so lines without
        // their own colour code show in that colour.
        for (String l : d.lore) {
            tooltip.add(ChatUtil.color("&7" + l));
        }
    }

    @Override
    public ActionResult<ItemStack> func_77659_a(World world, EntityPlayer player, EnumHand hand) {
        ItemStack st = player.func_184586_b(hand);
        ContentPack.ItemDef d = def();
        // нет определения или шагов — клик пропускается
        if (d == null || d.steps.isEmpty()) {
            return new ActionResult<>(EnumActionResult.PASS, st);
        }
        // Steps, cooldown and consumption happen only on the server; the client just reports
        // SUCCESS so the hand swings at once.
        if (!world.field_72995_K && player instanceof EntityPlayerMP) {
            ScriptRunner.startSteps((EntityPlayerMP) player, "citem:" + slot,
                    d.steps, "citem_" + slot);
            if (d.cooldown > 0) {
                // The cooldown is given in seconds and converted to ticks: 3 becomes 60.
                player.func_184811_cZ().func_185145_a(this, d.cooldown * 20);
            }
            // One item is consumed per use, except when func_184812_l_ is true for the player.
            if (d.consume && !player.func_184812_l_()) {
                st.func_190918_g(1);
            }
        }
        // SUCCESS is returned on both sides whenever steps exist, even on a client where nothing
        // ran.
        return new ActionResult<>(EnumActionResult.SUCCESS, st);
    }

    @Override
    public void func_150895_a(CreativeTabs tab, NonNullList<ItemStack> items) {
        if (func_194125_a(tab) && def() != null) {
            items.add(new ItemStack(this));
        }
    }
}
