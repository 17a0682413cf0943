// Stand-in for Minecraft 1.12.2's EnchantmentHelper: only what the mod calls.
package net.minecraft.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

public class EnchantmentHelper {
    /** The stack's enchantments with their levels, read from its "ench" list. */
    public static Map<Enchantment, Integer> func_82781_a(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) return out;
        // Only "ench" is read; Minecraft reads StoredEnchantments for enchanted books.
        NBTTagList list = tag.func_150295_c("ench", Constants.NBT.TAG_COMPOUND);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound e = list.func_150305_b(i);
            Enchantment ench = Enchantment.func_185262_c(e.func_74762_e("id"));
            if (ench != null) out.put(ench, e.func_74762_e("lvl"));
        }
        return out;
    }

    /** True when the stack carries the curse of vanishing (lost on death). */
    public static boolean func_190939_c(ItemStack stack) {
        for (Enchantment e : func_82781_a(stack).keySet()) {
            if ("vanishing_curse".equals(e.name())) return true;
        }
        return false;
    }
}
