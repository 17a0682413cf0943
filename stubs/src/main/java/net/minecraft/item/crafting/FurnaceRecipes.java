// Stand-in for Minecraft 1.12.2's FurnaceRecipes: only what the mod calls.
package net.minecraft.item.crafting;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.item.ItemStack;

public class FurnaceRecipes {
    private static final FurnaceRecipes INSTANCE = new FurnaceRecipes();

    private final Map<ItemStack, ItemStack> smeltingList = new LinkedHashMap<>();

    public static FurnaceRecipes func_77602_a() {
        return INSTANCE;
    }

    public void func_151394_a(ItemStack input, ItemStack output, float xp) {
        // The xp is ignored here; vanilla stores it.
        smeltingList.put(input, output);
    }

    /** Input stack to output stack. */
    public Map<ItemStack, ItemStack> func_77599_b() {
        return smeltingList;
    }
}
