package com.drararia.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

/**
 * Encode/decode {@link ItemStack}s as JSON NBT strings.
 */
public final class ItemCodec {

    private ItemCodec() {
    }

    /** Encode a stack to a compact NBT JSON string. Returns "" for empty stacks. */
    public static String encode(ItemStack stack) {
        // An empty result is what decode() maps back to an empty stack.
        if (stack == null || stack.func_190926_b()) {
            return "";
        }
        return stack.func_77955_b(new NBTTagCompound()).toString();
    }

    /** Decode one stack from a JSON NBT string. Returns an empty stack on failure. */
    public static ItemStack decode(String text) {
        if (text == null || text.trim().isEmpty()) {
            return ItemStack.field_190927_a;
        }
        try {
            NBTTagCompound tag = JsonToNBT.func_180713_a(text);
            ItemStack stack = new ItemStack(tag);
            // Unknown or empty items decode as the shared EMPTY constant instead of a stack that
            // merely tests empty.
            return stack.func_190926_b() ? ItemStack.field_190927_a : stack;
        } catch (Exception e) {
            return ItemStack.field_190927_a;
        }
    }

    /** Encode a list of stacks (null/empty stacks skipped). */
    public static List<String> encodeAll(List<ItemStack> stacks) {
        List<String> list = new ArrayList<>();
        if (stacks == null) {
            return list;
        }
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (stack == null || stack.func_190926_b()) {
                continue;
            }
            list.add(encode(stack));
        }
        return list;
    }

    /** Decode a list of encoded stacks back into ItemStacks (empty entries skipped). */
    public static List<ItemStack> decodeAll(List<String> texts) {
        List<ItemStack> list = new ArrayList<>();
        if (texts == null) {
            return list;
        }
        for (int i = 0; i < texts.size(); i++) {
            // Blank or bad entries are dropped, so the output can be shorter than the input and
            // indexes do not line up.
            ItemStack stack = decode(texts.get(i));
            if (!stack.func_190926_b()) {
                list.add(stack);
            }
        }
        return list;
    }

    /** Convert a list of stacks to an NBT list tag (skips empty entries). */
    public static NBTTagList toNBT(List<ItemStack> stacks) {
        NBTTagList list = new NBTTagList();
        if (stacks == null) {
            return list;
        }
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (stack == null || stack.func_190926_b()) {
                continue;
            }
            // The list holds the same compound form that encode() prints as text, so both storage
            // paths carry the same data.
            list.func_74742_a(stack.func_77955_b(new NBTTagCompound()));
        }
        return list;
    }

    /** Decode an NBT list back into stacks (empty entries skipped). */
    public static List<ItemStack> fromNBT(NBTTagList list) {
        List<ItemStack> stacks = new ArrayList<>();
        if (list == null) {
            return stacks;
        }
        for (int i = 0; i < list.func_74745_c(); i++) {
            // Entries that are not compounds yield EMPTY from getCompoundTagAt and are skipped.
            ItemStack stack = new ItemStack(list.func_150305_b(i));
            if (!stack.func_190926_b()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /** Compact human summary of display names and counts: "Diamond x2, Dirt x12". */
    public static String describe(List<ItemStack> stacks, int max) {
        if (stacks == null || stacks.isEmpty()) {
            return "—";
        }
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < stacks.size(); i++) {
            ItemStack stack = stacks.get(i);
            if (stack == null || stack.func_190926_b()) {
                continue;
            }
            if (shown >= max) {
                sb.append(" …");
                break;
            }
            if (shown > 0) {
                sb.append(", ");
            }
            sb.append(stack.func_82833_r()).append(" x").append(stack.func_190916_E());
            shown++;
        }
        return sb.toString();
    }
}
