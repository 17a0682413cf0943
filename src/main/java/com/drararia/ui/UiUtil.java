package com.drararia.ui;

import com.drararia.util.ChatUtil;
import com.drararia.util.ItemKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Мелкие помощники движка UI: иконки-предметы для кнопок, обрезка длинных строк и
 * разбор id предметов из текстовых полей.
 */
public final class UiUtil {

    private UiUtil() {
    }

    /** Default name for a blank one: prefix + (count + 1), counting up past any name already taken. */
    public static String numberedName(String prefix, int count, Predicate<String> taken) {
        int i = count + 1;
        while (taken.test(prefix + i)) i++;
        return prefix + i;
    }

    /** Иконка предмета (meta 0). */
    public static ItemStack of(Item item) {
        return new ItemStack(item);
    }

    /** Иконка предмета с заданной meta. */
    public static ItemStack of(Item item, int meta) {
        return new ItemStack(item, 1, meta);
    }

    /** Иконка блока. */
    public static ItemStack of(Block block) {
        return new ItemStack(block);
    }

    public static ItemStack of(Block block, int meta) {
        return new ItemStack(block, 1, meta);
    }

    /**
     * Собирает иконку из строкового id предмета. Пустая строка или неизвестный
     * предмет дают траву, чтобы иконка никогда не оказалась пустой.
     */
    public static ItemStack icon(@Nullable String serialized) {
        // Null, empty and blank input all give the grass icon without trying to parse the id.
        if (serialized == null || serialized.trim().isEmpty()) {
            return new ItemStack(Blocks.field_150349_c);
        }
        ItemKey key = ItemKey.parse(serialized.trim());
        // An invalid key or an id that resolves to an empty stack also falls back to grass.
        ItemStack stack = key.isValid() ? key.toStack(1) : ItemStack.field_190927_a;
        return stack.func_190926_b() ? new ItemStack(Blocks.field_150349_c) : stack;
    }

    /** Registry id предмета в форме {@code mod:name@meta}; пустая строка для пустого стака. */
    public static String itemId(ItemStack stack) {
        // Null, empty and unregistered stacks all produce the empty string rather than an
        // exception.
        if (stack == null || stack.func_190926_b() || stack.func_77973_b().getRegistryName() == null) {
            return "";
        }
        return stack.func_77973_b().getRegistryName() + "@" + stack.func_77960_j();
    }

    /**
     * Разбирает введённый игроком id предмета и возвращает его канонический вид
     * ({@link ItemKey#serialize}), либо {@code null}, если такого предмета нет.
     */
    public static @Nullable String parseItemId(String typed) {
        // Trimmed first, so input made only of spaces returns null. Valid input comes back in
        // ItemKey's own form, which may differ from what was typed.
        String t = typed == null ? "" : typed.trim();
        if (t.isEmpty()) {
            return null;
        }
        ItemKey key = ItemKey.parse(t);
        if (key.isValid() && !key.toStack(1).func_190926_b()) {
            return key.serialize();
        }
        return null;
    }

    /** Обрезает строку до {@code max} символов, дописывая «…», если не влезла. */
    public static String cut(@Nullable String s, int max) {
        if (s == null) {
            return "";
        }
        String plain = s;
        // The ellipsis takes one of the max characters. For example, "abcdef" with max 4 gives
        // "abc…". A max of 1 or less still keeps one character, so the result can be longer than
        // max. Colour codes are counted as ordinary characters.
        return plain.length() > max ? plain.substring(0, Math.max(1, max - 1)) + "…" : plain;
    }

    /** Убирает коды цветов. */
    public static String plain(@Nullable String s) {
        return s == null ? "" : ChatUtil.strip(ChatUtil.color(s));
    }

    /** Цветные «да»/«нет». */
    public static String yes(boolean on) {
        return on ? "&aда" : "&cнет";
    }

    /** Разбивает строку по запятым, точкам с запятой и пробелам в список слов (нижний регистр, без дублей). */
    public static List<String> splitList(String input) {
        List<String> out = new ArrayList<>();
        if (input == null) {
            return out;
        }
        // A leading separator produces an empty first part, which the emptiness check drops.
        // Duplicates are compared after lowercasing, so "A, a" gives one entry. The contains check
        // is linear per word, which is fine for short lists.
        for (String part : input.split("[,;\\s]+")) {
            String p = part.trim().toLowerCase(Locale.ROOT);
            if (!p.isEmpty() && !out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    public static String join(List<String> values) {
        return values == null || values.isEmpty() ? "" : String.join(", ", values);
    }
}
