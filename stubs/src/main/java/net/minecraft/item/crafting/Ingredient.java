// Stand-in for Minecraft 1.12.2's Ingredient: only what the mod calls.
package net.minecraft.item.crafting;

import net.minecraft.item.ItemStack;

public class Ingredient {
    public static final Ingredient field_193370_a = new Ingredient();

    private final ItemStack[] stacks;

    public Ingredient(ItemStack... stacks) {
        this.stacks = stacks;
    }

    public static Ingredient func_193369_a(ItemStack... stacks) {
        // Minecraft also returns the empty ingredient when every given stack is empty; this stub
        // does not.
        return stacks.length == 0 ? field_193370_a : new Ingredient(stacks);
    }

    /** The stacks that fit this ingredient. */
    public ItemStack[] func_193365_a() {
        return stacks;
    }

    public boolean apply(ItemStack stack) {
        for (ItemStack s : stacks) {
            if (s.func_77973_b() == stack.func_77973_b()
                    && (s.func_77960_j() == 32767 || s.func_77960_j() == stack.func_77960_j())) return true;
        }
        return stacks.length == 0 && stack.func_190926_b();
    }
}
