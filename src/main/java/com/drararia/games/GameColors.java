/*
 * Maps a game's colour index to a coloured concrete or wool block state, a concrete item stack,
 * and a coloured chat label. Every method wraps the index modulo its table length, so any
 * non-negative index works and index 10 gives the same colour as index 0.
 */
package com.drararia.games;

import net.minecraft.block.BlockColored;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.EnumDyeColor;
import net.minecraft.item.ItemStack;

/** Цвета площадок, общие для всех игр. */
final class GameColors {

    /** Метаданные цветов {@link EnumDyeColor}. */
    static final int[] META = {0xE, 0x1, 0x4, 0x5, 0x3, 0xB, 0xA, 0x6, 0x0, 0xF};
    /**
     * NAME and CODE line up with META by position, so one index gives a matching label, chat code
     * and dye entry.
     */
    static final String[] NAME = {
            "красный", "оранжевый", "жёлтый", "лаймовый", "голубой",
            "синий", "фиолетовый", "розовый", "белый", "чёрный"};
    static final String[] CODE = {
            "&c", "&6", "&e", "&a", "&b", "&9", "&5", "&d", "&f", "&8"};

    private GameColors() {
    }

    static IBlockState concrete(int i) {
        return Blocks.field_192443_dR.func_176223_P()
                .func_177226_a(BlockColored.field_176581_a, EnumDyeColor.func_176764_b(META[i % META.length]));
    }

    static IBlockState wool(int i) {
        return Blocks.field_150325_L.func_176223_P()
                .func_177226_a(BlockColored.field_176581_a, EnumDyeColor.func_176764_b(META[i % META.length]));
    }

    /** Бетон нужного цвета предметом. */
    static ItemStack concreteStack(int i) {
        // The item damage is the same META entry used for the block states, so the stack matches
        // concrete(i).
        return new ItemStack(Blocks.field_192443_dR, 1, META[i % META.length]);
    }

    static String title(int i) {
        return CODE[i % CODE.length] + NAME[i % NAME.length];
    }
}
