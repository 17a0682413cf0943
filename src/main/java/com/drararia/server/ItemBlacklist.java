/*
 * Keeps a persistent list of blocked item keys read from blacklist.json in the config directory
 * and answers whether an item stack matches any of them. `load` rebuilds the in-memory state from
 * disk, and `add` and `remove` change it and write the file back at once. Each key is kept both as
 * trimmed text, for saving and listing, and as a parsed `ItemKey`, for matching.
 */
package com.drararia.server;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.util.ItemKey;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.item.ItemStack;

/** Чёрный список предметов (blacklist.json). */
public final class ItemBlacklist
{
    private static final Type TYPE = new TypeToken<ArrayList<String>>() {}.getType();

    /**
     * Trimmed key strings; index i here always corresponds to index i in `parsed`, so both lists
     * must be changed together.
     */
    private static final List<String> keys = new ArrayList<String>();
    private static final List<ItemKey> parsed = new ArrayList<ItemKey>();

    private ItemBlacklist() {}

    private static File file()
    {
        return new File(EcoConfig.getConfigDir(), "blacklist.json");
    }

    public static void load()
    {
        keys.clear();
        parsed.clear();
        // The empty list passed in is the fallback result, so a missing or unreadable file leaves
        // the blacklist empty.
        ArrayList<String> loaded = JsonUtil.readType(file(), TYPE, new ArrayList<String>());
        for (int i = 0; i < loaded.size(); i++)
        {
            String key = loaded.get(i);
            // Blank and null entries are dropped, and whitespace is trimmed so " a " and "a" are
            // treated as the same key.
            if (key != null && !key.trim().isEmpty())
            {
                keys.add(key.trim());
                parsed.add(ItemKey.parse(key.trim()));
            }
        }
        if (!keys.isEmpty())
        {
            DraraRia.LOG.info("Чёрный список: {} позиций", keys.size());
        }
    }

    public static void save()
    {
        JsonUtil.write(file(), keys);
    }

    public static boolean isBlocked(ItemStack stack)
    {
        // Returns false for a null stack, for a stack where `func_190926_b` is true, or when
        // nothing is blacklisted, before trying any matchers.
        if (stack == null || stack.func_190926_b() || parsed.isEmpty())
        {
            return false;
        }
        for (int i = 0; i < parsed.size(); i++)
        {
            if (parsed.get(i).matches(stack))
            {
                return true;
            }
        }
        return false;
    }

    public static void add(String key)
    {
        // Duplicates are checked on the trimmed form, so adding an existing key does nothing and
        // does not rewrite the file.
        if (key != null && !key.trim().isEmpty() && !keys.contains(key.trim()))
        {
            keys.add(key.trim());
            parsed.add(ItemKey.parse(key.trim()));
            save();
        }
    }

    public static boolean remove(String key)
    {
        if (key == null)
        {
            return false;
        }
        int index = keys.indexOf(key.trim());
        if (index < 0)
        {
            return false;
        }
        keys.remove(index);
        // Removes the same index from `parsed` to keep the two lists aligned.
        parsed.remove(index);
        save();
        return true;
    }

    public static List<String> list()
    {
        // A read-only view over the live list, so callers see later changes but cannot modify it.
        return Collections.unmodifiableList(keys);
    }
}
