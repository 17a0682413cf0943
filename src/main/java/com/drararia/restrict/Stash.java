/*
 * Keeps a per-player list of item stacks in a static in-memory map and persists it to `stash.dat`
 * as compressed NBT, keyed by the player's UUID string. Mutating methods set a dirty flag.
 * `saveIfDirty` writes only when that flag is set, and `load` replaces the whole map with the
 * file's contents. `get`, `peek` and `view` hand out the live lists and map, so callers that
 * change them directly must call `markDirty` for the change to be saved.
 */
package com.drararia.restrict;

import com.drararia.DraraRia;
import com.drararia.util.DataStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Буфер предметов, запрещённых в текущем мире.
 */
public final class Stash {
    /**
     * Shared static state with no synchronization; each list belongs to one player.
     */
    private static final Map<UUID, List<ItemStack>> DATA = new HashMap<>();
    private static boolean dirty;

    private Stash() {
    }

    /**
     * Creates and stores an empty list on first access but does not mark the stash dirty. `peek`
     * never creates one.
     */
    public static List<ItemStack> get(UUID player) {
        return DATA.computeIfAbsent(player, k -> new ArrayList<>());
    }

    @Nullable
    public static List<ItemStack> peek(UUID player) {
        return DATA.get(player);
    }

    public static boolean hasItems(UUID player) {
        List<ItemStack> list = DATA.get(player);
        return list != null && !list.isEmpty();
    }

    /**
     * Sums the item counts across all entries rather than counting entries.
     */
    public static int count(UUID player) {
        List<ItemStack> list = DATA.get(player);
        int n = 0;
        if (list != null) for (int i = 0; i < list.size(); i++) n += list.get(i).func_190916_E();
        return n;
    }

    /**
     * Works on a copy, so the caller's stack is left unchanged. The copy first tops up existing
     * stackable entries to their stack limit, and any remainder is appended as a new entry. For
     * example, an entry of 60 with a limit of 64 plus 10 added becomes 64, with a new entry of 6.
     */
    public static void add(UUID player, ItemStack stack) {
        if (stack == null || stack.func_190926_b()) return;
        List<ItemStack> list = get(player);
        ItemStack rest = stack.func_77946_l();
        for (int i = 0; i < list.size() && !rest.func_190926_b(); i++) {
            ItemStack cur = list.get(i);
            if (ItemHandlerHelper.canItemStacksStack(cur, rest)) {
                int space = cur.func_77976_d() - cur.func_190916_E();
                if (space > 0) {
                    int n = Math.min(space, rest.func_190916_E());
                    cur.func_190917_f(n);
                    rest.func_190918_g(n);
                }
            }
        }
        if (!rest.func_190926_b()) list.add(rest);
        dirty = true;
    }

    public static void clear(UUID player) {
        // Marks dirty only if the player actually had an entry.
        if (DATA.remove(player) != null) dirty = true;
    }

    public static void markDirty() {
        dirty = true;
    }

    private static File file() {
        return DataStore.file("stash.dat");
    }

    public static void load() {
        // Memory is reset before reading, so a missing file leaves an empty stash.
        DATA.clear();
        dirty = false;
        File file = file();
        if (!file.exists()) return;
        try (InputStream in = new FileInputStream(file)) {
            NBTTagCompound root = CompressedStreamTools.func_74796_a(in);
            for (String key : root.func_150296_c()) {
                UUID id;
                try {
                    id = UUID.fromString(key);
                } catch (IllegalArgumentException ex) {
                    // Keys that are not valid UUIDs are skipped.
                    continue;
                }
                NBTTagList items = root.func_150295_c(key, 10);
                List<ItemStack> list = new ArrayList<>();
                for (int i = 0; i < items.func_74745_c(); i++) {
                    ItemStack s = new ItemStack(items.func_150305_b(i));
                    // Empty stacks are dropped, and players whose lists end up empty are not
                    // stored.
                    if (!s.func_190926_b()) list.add(s);
                }
                if (!list.isEmpty()) DATA.put(id, list);
            }
        } catch (Exception e) {
            // On a read failure, entries parsed before the error stay in memory. The file is
            // renamed with a timestamp suffix, so the next save does not overwrite it.
            File broken = new File(file.getParentFile(), "stash.dat.broken-" + System.currentTimeMillis());
            DraraRia.LOG.error("Не удалось прочитать буфер предметов, файл сохранён как {}", broken.getName(), e);
            if (!file.renameTo(broken)) DraraRia.LOG.error("И переименовать его тоже не удалось: {}", file);
        }
    }

    public static void saveIfDirty() {
        if (dirty) save();
    }

    public static void save() {
        NBTTagCompound root = new NBTTagCompound();
        for (Map.Entry<UUID, List<ItemStack>> e : DATA.entrySet()) {
            // Empty lists and empty stacks are not written.
            if (e.getValue().isEmpty()) continue;
            NBTTagList items = new NBTTagList();
            for (int i = 0; i < e.getValue().size(); i++) {
                ItemStack s = e.getValue().get(i);
                if (!s.func_190926_b()) items.func_74742_a(s.func_77955_b(new NBTTagCompound()));
            }
            root.func_74782_a(e.getKey().toString(), items);
        }
        File file = file();
        // The data is written to a temporary file first and then moved over `stash.dat`. If any
        // step fails, the method returns before clearing the dirty flag, so `saveIfDirty` will try
        // again.
        File tmp = new File(file.getParentFile(), "stash.dat.tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            CompressedStreamTools.func_74799_a(root, out);
        } catch (Exception e) {
            DraraRia.LOG.error("Не удалось сохранить буфер предметов", e);
            return;
        }
        if (file.exists() && !file.delete()) {
            DraraRia.LOG.error("Не удалось заменить {}", file);
            return;
        }
        if (!tmp.renameTo(file)) {
            DraraRia.LOG.error("Не удалось переименовать {} в {}", tmp, file);
            return;
        }
        dirty = false;
    }

    /**
     * Returns the live map, not a copy.
     */
    public static Map<UUID, List<ItemStack>> view() {
        return DATA;
    }
}
