// Stand-in for Minecraft 1.12.2's CreativeTabs: only what the mod calls.
package net.minecraft.creativetab;

import net.minecraft.item.ItemStack;

public abstract class CreativeTabs {
    /** The search tab: every item lists itself there. */
    public static final CreativeTabs field_78027_g = new CreativeTabs("search") {
        @Override
        public ItemStack func_78016_d() {
            // Empty here; Minecraft shows a compass.
            return ItemStack.field_190927_a;
        }
    };

    private final String label;

    public CreativeTabs(String label) {
        this.label = label;
    }

    public String func_78013_b() {
        return label;
    }

    /** The stack shown as the tab's icon. */
    public abstract ItemStack func_78016_d();
}
