/*
 * Item that equips to the head armor slot and is accepted only there, with a fixed fallback
 * display name and a three-line tooltip.
 */
package com.drararia.dev;

import com.drararia.init.ModTabs;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.util.ITooltipFlag;
import net.minecraft.entity.Entity;
import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.world.World;

/** Очки разработчика, надеваются на голову. */
public class ItemDevGlasses extends Item {

    public ItemDevGlasses() {
        setRegistryName("drararia", "dev_glasses");
        func_77655_b("drararia.dev_glasses");
        func_77625_d(1);
        func_77637_a(ModTabs.MAIN);
    }

    @Nullable @Override
    public EntityEquipmentSlot getEquipmentSlot(ItemStack stack) { return EntityEquipmentSlot.HEAD; }

    @Override
    public boolean isValidArmor(ItemStack stack, EntityEquipmentSlot armorType, Entity entity) {
        return armorType == EntityEquipmentSlot.HEAD;
    }

    @Override
    public String func_77653_i(ItemStack stack) {
        String n = super.func_77653_i(stack);
        // Falls back to the literal Russian name when the parent returns null or a string still
        // ending in .name, which is what an untranslated key looks like.
        return (n == null || n.endsWith(".name")) ? "Очки разработчика" : n;
    }

    @Override
    public void func_77624_a(ItemStack stack, @Nullable World world, List<String> tooltip, ITooltipFlag flag) {
        tooltip.add("§7Надень на голову: видно маркеры, зоны,");
        tooltip.add("§7блоки-программы и провода электроники.");
        tooltip.add("§cКрасные §7— глобальные, §9синие §7— локальные.");
    }
}
