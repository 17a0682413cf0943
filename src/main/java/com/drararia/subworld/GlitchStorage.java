/*
 * Keeps lost items per owner key and per category in one in-memory map, loaded lazily from
 * glitch.dat. Every public accessor except reset first calls ensure, which reads the file once;
 * add and take set a dirty flag. saveIfDirty writes the whole map back and clears the flag only
 * after a successful write. add first tops up similar recent entries, then splits what is left
 * into stacks of at most the maximum size, and caps each owner at 1000 entries. reset drops
 * everything in memory, so the next access reads the file again.
 */
package com.drararia.subworld;

import com.drararia.util.DataStore;
import com.drararia.util.NbtFiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraftforge.common.util.Constants;

/**
 * Хранилище потерянных предметов по владельцам и категориям (правка шаблона,
 * падение в бездну, от админа, смерть в ГЛИТЧ-мире). Записи владельца хранятся
 * одним NBT-списком в glitch.dat.
 */
public final class GlitchStorage {

    private GlitchStorage() {
    }

    public static final String EDIT = "edit";       // снесено правкой шаблона
    public static final String VOID = "void";       // упало в бездну
    public static final String ADMIN = "admin";     // от админа
    public static final String DEATH = "death";     // смерть в ГЛИТЧ-мире
    /**
     * The list order is EDIT, VOID, DEATH, ADMIN, which differs from the order of the declarations
     * above.
     */
    public static final List<String> CATEGORIES = Arrays.asList(EDIT, VOID, DEATH, ADMIN);

    /**
     * An unknown category is returned as its own title.
     */
    public static String title(String category) {
        switch (category) {
            case EDIT: return "снесено правкой шаблона";
            case VOID: return "упало в бездну";
            case DEATH: return "выпало при смерти в ГЛИТЧ-мире";
            case ADMIN: return "от админа";
            default: return category;
        }
    }

    /** Одна запись. */
    public static final class Entry {
        public final String category;
        /**
         * This is a mutable stack: add grows it in place when it merges new items into it.
         */
        public final ItemStack stack;
        public final long time;
        public final String note;

        Entry(String category, ItemStack stack, long time, String note) {
            this.category = category;
            this.stack = stack;
            this.time = time;
            this.note = note;
        }
    }

    /** владелец -> записи */
    private static final Map<String, List<Entry>> DATA = new LinkedHashMap<String, List<Entry>>();
    /**
     * loaded is set when ensure runs, and dirty marks changes that saveIfDirty has not yet
     * written.
     */
    private static boolean loaded;
    private static boolean dirty;

    /** На одного владельца — не больше стольких записей (старые вытесняются). */
    private static final int MAX_ENTRIES = 1000;

    private static File file() {
        return DataStore.file("glitch.dat");
    }

    private static void ensure() {
        if (loaded) return;
        // Set before the read, so a missing or unreadable file leaves an empty map and is not
        // retried until reset.
        loaded = true;
        DATA.clear();
        NBTTagCompound root = NbtFiles.read(file());
        if (root == null) return;
        for (String owner : root.func_150296_c()) {
            NBTTagList list = root.func_150295_c(owner, Constants.NBT.TAG_COMPOUND);
            List<Entry> entries = new ArrayList<Entry>();
            for (int i = 0; i < list.func_74745_c(); i++) {
                NBTTagCompound e = list.func_150305_b(i);
                ItemStack st = new ItemStack(e.func_74775_l("item"));
                if (st.func_190926_b()) continue;
                entries.add(new Entry(e.func_74779_i("cat"), st, e.func_74763_f("time"), e.func_74779_i("note")));
            }
            // Entries whose item reads back empty are dropped, and owners left with no entries are
            // not added.
            if (!entries.isEmpty()) DATA.put(owner, entries);
        }
    }

    public static void reset() {
        loaded = false;
        dirty = false;
        DATA.clear();
    }

    public static void saveIfDirty() {
        // Skips saving when nothing was loaded, so an unloaded empty map never replaces the file.
        if (!dirty || !loaded) return;
        NBTTagCompound root = new NBTTagCompound();
        for (Map.Entry<String, List<Entry>> e : DATA.entrySet()) {
            NBTTagList list = new NBTTagList();
            for (Entry en : e.getValue()) {
                NBTTagCompound t = new NBTTagCompound();
                t.func_74778_a("cat", en.category);
                t.func_74782_a("item", en.stack.func_77955_b(new NBTTagCompound()));
                t.func_74772_a("time", en.time);
                t.func_74778_a("note", en.note);
                list.func_74742_a(t);
            }
            // Owners with empty lists are left out of the file.
            if (list.func_74745_c() > 0) root.func_74782_a(e.getKey(), list);
        }
        if (NbtFiles.write(file(), root)) dirty = false;
    }

    public static void add(String owner, String category, ItemStack stack, String note) {
        // Null or empty stacks and null or empty owners are ignored.
        if (stack == null || stack.func_190926_b() || owner == null || owner.isEmpty()) return;
        ensure();
        List<Entry> list = DATA.get(owner);
        if (list == null) {
            list = new ArrayList<Entry>();
            DATA.put(owner, list);
        }
        // склеить с похожими из последних записей той же категории и пометки
        ItemStack rest = stack.func_77946_l();
        String n = note == null ? "" : note;
        // Looks back through at most the 16 newest entries. With 20 entries, i runs from 19 down
        // to 4 and stops early once rest is empty.
        for (int i = list.size() - 1; i >= 0 && i >= list.size() - 16 && !rest.func_190926_b(); i--) {
            Entry e = list.get(i);
            if (e.category.equals(category) && e.note.equals(n)
                    && ItemStack.func_179545_c(e.stack, rest) && ItemStack.func_77970_a(e.stack, rest)) {
                // Example: maximum stack 64 and an entry holding 50 gives room 14; with rest 30,
                // move is 14 and rest drops to 16.
                int room = e.stack.func_77976_d() - e.stack.func_190916_E();
                if (room > 0) {
                    int move = Math.min(room, rest.func_190916_E());
                    e.stack.func_190917_f(move);
                    rest.func_190918_g(move);
                }
            }
        }
        while (!rest.func_190926_b()) {
            // Splits the remainder into stacks of up to the maximum size, all stamped with the
            // same time. Math.max(1, …) keeps the loop moving even when the maximum size is zero.
            ItemStack part = rest.func_77979_a(Math.max(1, rest.func_77976_d()));
            list.add(new Entry(category, part, System.currentTimeMillis(), n));
        }
        while (list.size() > MAX_ENTRIES) list.remove(0);
        dirty = true;
    }

    /** Ключи хранилища, где игрок видит своё имущество: индивидуальный и командный. */
    public static List<String> ownersOf(UUID player) {
        // The personal key is "player:" plus the UUID; a team key is added only when SubworldTeams
        // returns one.
        List<String> out = new ArrayList<String>();
        out.add("player:" + player);
        String team = SubworldTeams.teamKey(player);
        if (team != null) out.add(team);
        return out;
    }

    /** Все записи игрока (включая командные), опционально по категориям. Пары {ключ, запись}. */
    public static List<Object[]> view(EntityPlayerMP player, @Nullable Collection<String> categories) {
        // Returns the live Entry objects paired with their owner key. A null categories collection
        // means every category.
        ensure();
        List<Object[]> out = new ArrayList<Object[]>();
        for (String owner : ownersOf(player.func_110124_au())) {
            List<Entry> list = DATA.get(owner);
            if (list == null) continue;
            for (Entry e : list) {
                if (categories != null && !categories.contains(e.category)) continue;
                out.add(new Object[]{owner, e});
            }
        }
        return out;
    }

    /** Забрать одну запись. true, если удалена. */
    public static boolean take(String owner, Entry entry) {
        // Entry does not override equals, so removal matches by identity: the entry must be the
        // same object obtained from view.
        ensure();
        List<Entry> list = DATA.get(owner);
        if (list != null && list.remove(entry)) {
            if (list.isEmpty()) DATA.remove(owner);
            dirty = true;
            return true;
        }
        return false;
    }

    public static int count(String owner) {
        ensure();
        List<Entry> list = DATA.get(owner);
        return list == null ? 0 : list.size();
    }

    /** Все владельцы с содержимым. */
    public static List<String> owners() {
        ensure();
        // Returns a copy of the keys, so callers can change the map while iterating it.
        return new ArrayList<String>(DATA.keySet());
    }
}
