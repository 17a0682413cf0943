package com.drararia.util;

import javax.annotation.Nullable;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.JsonToNBT;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;

/**
 * A lightweight item identity (registry id, meta and optionally the NBT string) used to
 * match item stacks.
 */
public final class ItemKey {

    /** Meta value that matches any sub-id. */
    public static final int ANY_META = -1;

    public final String id;
    public final int meta;
    @Nullable
    public final String nbt;

    public ItemKey(String id, int meta, @Nullable String nbt) {
        // A null id becomes "minecraft:air". An empty nbt is stored as null, so "" and null
        // compare equal.
        this.id = id == null ? "minecraft:air" : id;
        this.meta = meta;
        this.nbt = (nbt == null || nbt.isEmpty()) ? null : nbt;
    }

    /** Build a key from a live stack. nbt/meta are included only when the matching flag is on. */
    public static ItemKey of(ItemStack stack, boolean withNbt, boolean withMeta) {
        if (stack == null || stack.func_190926_b()) {
            return new ItemKey("minecraft:air", ANY_META, null);
        }
        ResourceLocation rl = stack.func_77973_b().getRegistryName();
        String id = rl == null ? "minecraft:air" : rl.toString();
        // With the flag off, meta is ANY_META, so the key matches every damage or sub-id.
        int m = withMeta ? stack.func_77952_i() : ANY_META;
        String tag = null;
        if (withNbt && stack.func_77942_o()) {
            tag = String.valueOf(stack.func_77978_p());
        }
        return new ItemKey(id, m, tag);
    }

    /** @return true if the stack is accepted by this key. */
    public boolean matches(ItemStack stack) {
        if (stack == null || stack.func_190926_b()) {
            return false;
        }
        ResourceLocation rl = stack.func_77973_b().getRegistryName();
        if (rl == null || !rl.toString().equals(id)) {
            return false;
        }
        if (meta != ANY_META && stack.func_77952_i() != meta) {
            return false;
        }
        if (nbt != null) {
            // NBT is compared by its exact string form, so the same tags in a different order or
            // format do not match.
            return nbt.equals(String.valueOf(stack.func_77978_p()));
        }
        return true;
    }

    /** Build a fresh stack of this key with the given count. */
    public ItemStack toStack(int count) {
        Item item = Item.func_111206_d(id);
        if (item == null) {
            return ItemStack.field_190927_a;
        }
        // ANY_META cannot be used as a stack damage value, so 0 is used in its place.
        ItemStack stack = new ItemStack(item, count, meta == ANY_META ? 0 : meta);
        if (nbt != null) {
            try {
                NBTTagCompound tag = JsonToNBT.func_180713_a(nbt);
                stack.func_77982_d(tag);
            } catch (Exception ignored) {
                // ignore malformed nbt; keep base stack
            }
        }
        return stack;
    }

    /** Encode to a single string: "modid:name@meta" with optional "#nbt". */
    public String serialize() {
        // Example: "minecraft:wool@14#{x:1}". ANY_META is written as "@-1", which parse() reads
        // back the same way.
        StringBuilder sb = new StringBuilder(id);
        sb.append('@').append(meta);
        if (nbt != null) {
            sb.append('#').append(nbt);
        }
        return sb.toString();
    }

    /** Parse a serialized key. Accepts bare "name" (defaults minecraft namespace) and "*" meta. */
    public static ItemKey parse(String s) {
        if (s == null || s.isEmpty()) {
            return new ItemKey("minecraft:air", ANY_META, null);
        }
        String rest = s;
        String tag = null;
        // The '#' split comes first because the NBT may itself contain '@' or ':'.
        // lastIndexOf('@') is then taken on the part before it.
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            tag = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        int at = rest.lastIndexOf('@');
        int m = ANY_META;
        if (at >= 0) {
            String metaPart = rest.substring(at + 1);
            rest = rest.substring(0, at);
            if ("*".equals(metaPart)) {
                m = ANY_META;
            } else {
                try {
                    // A bad meta number silently becomes ANY_META rather than failing.
                    m = Integer.parseInt(metaPart);
                } catch (NumberFormatException ignored) {
                    m = ANY_META;
                }
            }
        }
        // Example: "stone@1" becomes "minecraft:stone" with meta 1.
        if (rest.indexOf(':') < 0) {
            rest = "minecraft:" + rest;
        }
        return new ItemKey(rest, m, tag);
    }

    /** @return true if the identity refers to an actually registered item. */
    public boolean isValid() {
        // Air is never treated as valid, even though it is registered.
        return !"minecraft:air".equals(id) && Item.func_111206_d(id) != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ItemKey)) return false;
        ItemKey other = (ItemKey) o;
        return meta == other.meta && id.equals(other.id)
                && (nbt == null ? other.nbt == null : nbt.equals(other.nbt));
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals(), with null nbt leaving the hash unchanged.
        int h = id.hashCode() * 31 + meta;
        return nbt == null ? h : h * 31 + nbt.hashCode();
    }

    @Override
    public String toString() {
        return serialize();
    }
}
