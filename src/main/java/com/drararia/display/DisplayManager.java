/*
 * Keeps every display in an id-keyed map that is stored in displays.json and pushed to players.
 * load() rebuilds the map from disk and moves the id counter past the ids it reads. create,
 * restore, delete and the editor's in-place edits all end in changed(). changed() rewrites the
 * whole file and resends to each online player whose field_71093_bK equals the display's dim.
 * send() packs every display of that dimension into one NBT list under "d" and sends it through
 * V2Actions on the "displays" channel.
 */
package com.drararia.display;

import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.drararia.util.PlayerUtil;
import com.drararia.v2.V2Actions;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.ResourceLocation;

public final class DisplayManager {
    private DisplayManager() {}

    private static final Type LIST = new TypeToken<ArrayList<Display>>() {}.getType();
    /**
     * Insertion order is kept, so the saved file and the editor list follow creation and load
     * order.
     */
    private static final Map<String, Display> ALL = new LinkedHashMap<>();
    /**
     * Numeric suffix for new "display_N" ids; it only ever grows.
     */
    private static int nextId = 1;

    public static void load() {
        // Clearing first means displays missing from the file do not survive a reload.
        ALL.clear();
        List<Display> l = JsonUtil.readType(DataStore.file("displays.json"), LIST, null);
        // Null entries and entries without an id are skipped; when two entries share an id, the
        // later one replaces the earlier.
        if (l != null) for (Display d : l) if (d != null && d.id != null && !d.id.isEmpty()) {
            d.normalize();
            ALL.put(d.id, d);
            try {
                // All non-digits are stripped, so "display_12" gives 12 and nextId becomes at
                // least 13; an id with no digits, or too many to fit an int, throws and is
                // ignored.
                int n = Integer.parseInt(d.id.replaceAll("\\D", ""));
                nextId = Math.max(nextId, n + 1);
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public static void save() { JsonUtil.write(DataStore.file("displays.json"), new ArrayList<>(ALL.values())); }

    /**
     * Returns a copy of the list, but the Display objects in it are the live ones held in the map.
     */
    public static List<Display> all() { return new ArrayList<>(ALL.values()); }

    @Nullable
    public static Display get(String id) { return id == null ? null : ALL.get(id); }

    /**
     * Produces the "registry@meta" form that Display.item uses; a null or func_190926_b stack
     * falls back to the stone key.
     */
    public static String key(ItemStack s) {
        if (s == null || s.func_190926_b()) return "minecraft:stone@0";
        ResourceLocation rl = s.func_77973_b().getRegistryName();
        return (rl == null ? "minecraft:stone" : rl.toString()) + "@" + s.func_77960_j();
    }

    public static Display create(int dim, double x, double y, double z, String item) {
        Display d = new Display();
        d.id = "display_" + (nextId++);
        while (ALL.containsKey(d.id)) d.id = "display_" + (nextId++);
        d.dim = dim;
        d.x = x;
        d.y = y;
        d.z = z;
        d.item = item;
        d.normalize();
        ALL.put(d.id, d);
        changed(d);
        return d;
    }

    /**
     * Re-inserts under the display's existing id without touching nextId.
     */
    public static void restore(Display d) {
        d.normalize();
        ALL.put(d.id, d);
        changed(d);
    }

    public static void delete(Display d) {
        ALL.remove(d.id);
        changed(d);
    }

    /**
     * Each edit rewrites the whole file and resends the full list for that dimension.
     */
    public static void changed(Display d) {
        save();
        for (EntityPlayerMP pl : PlayerUtil.allOnline()) if (pl.field_71093_bK == d.dim) send(pl);
    }

    /**
     * viewDistance travels under the short key "vd"; name and dim are not written into the packet
     * compound.
     */
    public static NBTTagCompound write(Display d) {
        NBTTagCompound t = new NBTTagCompound();
        t.func_74778_a("id", d.id);
        t.func_74780_a("x", d.x);
        t.func_74780_a("y", d.y);
        t.func_74780_a("z", d.z);
        t.func_74780_a("qx", d.qx);
        t.func_74780_a("qy", d.qy);
        t.func_74780_a("qz", d.qz);
        t.func_74780_a("qw", d.qw);
        t.func_74780_a("sx", d.sx);
        t.func_74780_a("sy", d.sy);
        t.func_74780_a("sz", d.sz);
        t.func_74778_a("item", d.item);
        t.func_74778_a("mode", d.mode);
        t.func_74757_a("glow", d.glow);
        t.func_74780_a("spin", d.spin);
        t.func_74780_a("vd", d.viewDistance);
        return t;
    }

    public static void send(EntityPlayerMP pl) {
        NBTTagCompound d = new NBTTagCompound();
        NBTTagList l = new NBTTagList();
        for (Display x : ALL.values()) if (x.dim == pl.field_71093_bK) l.func_74742_a(write(x));
        d.func_74782_a("d", l);
        V2Actions.send(pl, "displays", d);
    }
}
