/*
 * Builds ItemStacks to use as menu icons by writing a display name and lore lines into the stack's
 * NBT display compound, with '&' colour codes converted. The of overloads make or take a stack and
 * pass it to build. The preset methods call of with fixed items and meta values, and glint adds an
 * enchantment while setting HideFlags. wrap and lore produce string lists for lore text.
 */
package com.drararia.menu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.init.Blocks;
import net.minecraft.init.Enchantments;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Конструктор иконок для меню-сундуков: имя (цветные коды &), произвольный
 *  lore (несколько строк описания), эффект свечения зачарования. */
public final class Icons {

    private Icons() {
    }

    /* ---------------------------------------------------------------- фабрика */

    public static ItemStack of(Item item, int meta, String name, String... lore) {
        return build(new ItemStack(item, 1, meta), name, lore);
    }

    public static ItemStack of(Item item, String name, String... lore) {
        return build(new ItemStack(item), name, lore);
    }

    public static ItemStack of(ItemStack base, String name, String... lore) {
        return build(base.func_77946_l(), name, lore);
    }

    /**
     * Changes and returns the given stack, and an empty stack comes back untouched. An existing
     * tag is reused and the display compound is written back under "display", so other tags on the
     * stack survive. A null name writes no Name. A non-empty lore array replaces the Lore list and
     * skips null entries, while a null or empty array writes no Lore.
     */
    public static ItemStack build(ItemStack stack, String name, String... lore) {
        if (stack.func_190926_b()) {
            return stack;
        }
        NBTTagCompound tag = stack.func_77942_o() ? stack.func_77978_p() : new NBTTagCompound();
        NBTTagCompound display = tag.func_74775_l("display");
        if (name != null) {
            display.func_74778_a("Name", color(name));
        }
        if (lore != null && lore.length > 0) {
            NBTTagList list = new NBTTagList();
            for (int i = 0; i < lore.length; i++) {
                if (lore[i] != null) {
                    list.func_74742_a(new NBTTagString(color(lore[i])));
                }
            }
            display.func_74782_a("Lore", list);
        }
        tag.func_74782_a("display", display);
        stack.func_77982_d(tag);
        return stack;
    }

    private static String color(String text) {
        // Every '&' is replaced, not only those that start a colour code.
        return text.replace('&', '\u00A7');
    }

    /* ----------------------------------------------------------------- типовые */

    /** Серая декоративная панель-заполнитель без имени. */
    public static ItemStack filler() {
        // The name is only a formatting code, so the filler shows no visible name text.
        return of(Item.func_150898_a(Blocks.field_150397_co), 7, "&r");
    }

    public static ItemStack green(String name, String... lore) {
        return of(Item.func_150898_a(Blocks.field_150397_co), 5, name, lore);
    }

    public static ItemStack red(String name, String... lore) {
        return of(Item.func_150898_a(Blocks.field_150397_co), 14, name, lore);
    }

    public static ItemStack money(String name, String... lore) {
        return of(Items.field_151043_k, name, lore);
    }

    public static ItemStack arrowLeft(String name) {
        return of(Items.field_151032_g, name);
    }

    public static ItemStack arrowRight(String name) {
        return of(Items.field_151032_g, name);
    }

    public static ItemStack close() {
        return of(Item.func_150898_a(Blocks.field_180401_cv), "&cЗакрыть");
    }

    public static ItemStack back() {
        return of(Items.field_151032_g, "&eНазад");
    }

    /** Добавить зачарование ради эффекта свечения и скрыть список чар. */
    public static ItemStack glint(ItemStack stack) {
        // Changes and returns the same stack. An empty stack is returned as is, with no
        // enchantment or flags added.
        if (stack.func_190926_b()) {
            return stack;
        }
        stack.func_77966_a(Enchantments.field_185312_x, 1);
        if (stack.func_77978_p() != null) {
            stack.func_77978_p().func_74768_a("HideFlags", 1);
        }
        return stack;
    }

    /** Переносит длинный описательный текст на несколько строк фиксированной ширины. */
    public static List<String> wrap(String text, int width, String color) {
        List<String> out = new ArrayList<>();
        if (text == null || text.trim().isEmpty()) {
            return out;
        }
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.trim().split("\\s+")) {
                // This is a greedy fit: a word joins the line while the line, one space and the
                // word fit in width, and a word longer than width gets a line of its own. With
                // width 10, "aa bbb cccc dd" gives "aa bbb" (6 characters), because adding "cccc"
                // would make 11, then "cccc dd".
                if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                    out.add(color + line);
                    line.setLength(0);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            // A blank paragraph, such as the one between two newlines, leaves the line empty and
            // adds no output line, so blank lines are dropped.
            if (line.length() > 0) {
                out.add(color + line);
            }
        }
        return out;
    }

    /** Собирает строки lore в список. */
    public static List<String> lore(String... lines) {
        // Unlike build, this keeps null entries and does no colour conversion.
        List<String> list = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            list.add(lines[i]);
        }
        return list;
    }
}
