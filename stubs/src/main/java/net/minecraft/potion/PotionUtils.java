// Stand-in for Minecraft 1.12.2's PotionUtils: only what the mod calls.
package net.minecraft.potion;

import java.util.Collection;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

public class PotionUtils {
    /** Stores the potion type's name under "Potion" in the stack's tag. */
    public static ItemStack func_185188_a(ItemStack stack, PotionType type) {
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) {
            tag = new NBTTagCompound();
            stack.func_77982_d(tag);
        }
        // For the empty type Minecraft removes "Potion"; this stub still writes it.
        tag.func_74778_a("Potion", type.getName());
        return stack;
    }

    /** Adds the effects to the stack's "CustomPotionEffects" list. */
    public static ItemStack func_185184_a(ItemStack stack, Collection<PotionEffect> effects) {
        if (effects.isEmpty()) return stack;
        NBTTagCompound tag = stack.func_77978_p();
        if (tag == null) {
            tag = new NBTTagCompound();
            stack.func_77982_d(tag);
        }
        NBTTagList list = tag.func_150295_c("CustomPotionEffects", Constants.NBT.TAG_COMPOUND);
        for (PotionEffect e : effects) list.func_74742_a(e.func_82719_a(new NBTTagCompound()));
        tag.func_74782_a("CustomPotionEffects", list);
        return stack;
    }
}
