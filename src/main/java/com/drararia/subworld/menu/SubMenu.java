package com.drararia.subworld.menu;

import com.drararia.menu.ChatPrompt;
import com.drararia.menu.ChestMenu;
import com.drararia.menu.Icons;
import com.drararia.util.ChatUtil;
import com.drararia.util.ItemKey;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;

/**
 * Shared plumbing for the sub-world menu screens: icon helpers, toggles,
 * input parsing, and the chat-prompt handoff that reopens the menu after an
 * answer.
 */
abstract class SubMenu extends ChestMenu {

    /** Entries per page for the paged lists. */
    protected static final int PER_PAGE = 36;

    protected SubMenu(EntityPlayerMP player, String title, int rows) {
        super(player, cut(title), rows);
    }

    /**
     * Strips colour codes from the title and shortens it to at most 30
     * characters, ending with an ellipsis when cut.
     */
    private static String cut(String title) {
        // Colour codes are first turned into formatting and then stripped, so the length limit
        // counts visible characters only.
        String plain = ChatUtil.strip(ChatUtil.color(title));
        // A cut title is 29 characters plus the ellipsis, giving 30 in total.
        return plain.length() > 30 ? plain.substring(0, 29) + "…" : plain;
    }

    /**
     * Builds a fresh copy of THIS menu for the player — used to show the menu
     * again after a chat prompt is answered.
     */
    protected abstract ChestMenu reopen(EntityPlayerMP who);

    /**
     * Asks for a line of chat input, then reopens a fresh copy of this menu.
     *
     * <p>{@code reopen} is called AFTER {@code input} has received the value,
     * so the new menu shows the state the answer produced.</p>
     */
    protected void prompt(String question, final Input input) {
        ChatPrompt.ask(player, question, new ChatPrompt.Callback() {
            @Override public void accept(EntityPlayerMP who, String text) {
                // The input is applied first so the reopened menu is built from the updated state.
                input.accept(who, text);
                ChestMenu next = reopen(who);
                // A null from reopen means no menu is shown again after the answer.
                if (next != null) next.open();
            }
        });
    }

    /** A toggle icon: green/red dye, the title and current value as the name. */
    protected static ItemStack toggle(boolean on, String title, String... hint) {
        String[] lore = new String[hint.length + 1];
        System.arraycopy(hint, 0, lore, 0, hint.length);
        lore[hint.length] = "&8ЛКМ — переключить";
        // Dye metadata 10 is drawn for on and 8 for off; the hint lines come first and the click
        // hint is always last.
        return Icons.of(Items.field_151100_aR, on ? 10 : 8, (on ? "&a" : "&c") + title + ": " + (on ? "да" : "нет"), lore);
    }

    /** One-line summary of a free text field for display. */
    protected static String line(@Nullable String text) {
        if (text == null || text.isEmpty()) return "&8нет";
        // Text longer than 40 characters becomes 39 characters plus an ellipsis.
        return "&f" + (text.length() > 40 ? text.substring(0, 39) + "…" : text);
    }

    /** An item key resolved to an icon stack, falling back to grass. */
    protected static ItemStack icon(String id) {
        // A null or empty id falls back to a default key; an invalid or empty result falls back to
        // a grass block below.
        ItemKey key = ItemKey.parse(id == null || id.isEmpty() ? "minecraft:grass@0" : id);
        ItemStack stack = key.isValid() ? key.toStack(1) : ItemStack.field_190927_a;
        return stack.func_190926_b() ? new ItemStack(Blocks.field_150349_c) : stack;
    }

    /** Pages for a list of {@code count} entries. */
    protected static int pages(int count, int perPage) {
        // Ceiling division, never under one page: 0 entries → 1 page, 36 → 1, 37 → 2.
        return Math.max(1, (count + perPage - 1) / perPage);
    }

    /**
     * Parses a number typed in chat (spaces and underscores ignored) within
     * {@code [min, max]}, or replies to the player and returns null.
     */
    @Nullable
    protected static Long number(EntityPlayerMP who, String text, long min, long max) {
        try {
            // Spaces and underscores are removed, so "1 000_000" parses as 1000000; values outside
            // the long range throw and count as "not a number".
            long v = Long.parseLong(text.trim().replace(" ", "").replace("_", ""));
            if (v < min || v > max) {
                ChatUtil.send(who, "&cНужно число от " + min + " до " + max + ".");
                return null;
            }
            return v;
        } catch (NumberFormatException e) {
            ChatUtil.send(who, "&cНужно число.");
            return null;
        }
    }

    /** A colour as «RRGGBB», minus one for «no tint», or null if invalid. */
    @Nullable
    protected static Integer color(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        // -1 is the «no tint» sentinel; it can never collide with a parsed colour, since six hex
        // digits are never negative.
        if (t.equals("-1") || t.equals("нет") || t.equals("none")) return -1;
        if (t.startsWith("#")) t = t.substring(1);
        if (t.startsWith("0x")) t = t.substring(2);
        try {
            // Exactly six hex digits are required after an optional # or 0x prefix, so "fff" is
            // rejected.
            if (t.length() != 6) return null;
            return Integer.parseInt(t, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A hex form for lore, or «нет» for the «no tint» sentinel. */
    protected static String hex(int color) {
        // Any negative value counts as «no tint»; the mask keeps the output to six hex digits.
        return color < 0 ? "нет" : String.format("#%06X", color & 0xFFFFFF);
    }

    /** The shared filler icon. */
    protected static ItemStack filler() {
        return Icons.filler();
    }

    /** A {@link Block} as an {@link Item} for an icon slot. */
    protected static Item block(Block b) {
        return Item.func_150898_a(b);
    }

    /** Text input applied to the live object; the menu opens again afterwards. */
    protected interface Input {
        void accept(EntityPlayerMP who, String text);
    }
}
