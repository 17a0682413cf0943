package com.drararia.init;

import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;

/**
 * Креатив-вкладка мода. Иконка — терминал рынка; если блок ещё не создан,
 * используется золотой слиток.
 */
public final class ModTabs {
    private ModTabs() {}

    public static final CreativeTabs MAIN = new CreativeTabs("drararia") {
        @Override
        public ItemStack func_78016_d() {
            // Falls back to the gold ingot if MARKET is still null, which can happen when this tab
            // is first read while ModRegistry is still initialising.
            return ModRegistry.MARKET == null
                    ? new ItemStack(Items.field_151043_k)
                    : new ItemStack(ModRegistry.MARKET);
        }
    };
}
