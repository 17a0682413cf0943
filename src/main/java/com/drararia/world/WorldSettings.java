/*
 * Keeps per-dimension rule settings in a static map keyed by dimension, read from and written to
 * world_settings.json through JsonUtil. load replaces the map, normalizes each entry and refreshes
 * the SubworldDims cache; save refuses to run before any load, so an early save cannot overwrite
 * the file. Readers use peek, which never creates entries, or get, which creates and stores a
 * normalized default entry. Edits are persisted either with markDirty and a later saveIfDirty, or
 * with changed, which saves at once and resyncs the main worlds.
 */
package com.drararia.world;

import com.drararia.subworld.Subworld;
import com.drararia.subworld.SubworldDims;
import com.drararia.util.DataStore;
import com.drararia.util.JsonUtil;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Per-dimension server-side rules, persisted in world_settings.json. Field defaults
 * mean "server default" ({@code ""}/"all").
 */
public final class WorldSettings {
    /**
     * The empty string is the "server default" value for string settings such as pvp, gamemode and
     * keepInventory.
     */
    public static final String DEFAULT = "";
    public static final String ON = "on";
    public static final String OFF = "off";

    /**
     * Plain fields, serialized as part of Settings; a null border means none is stored.
     */
    public static class BorderData {
        public double centerX;
        public double centerZ;
        public double size = 60_000_000;
        public double damage = 0.2;
        public double buffer = 5;
        public int warningTime = 15;
        public int warningDistance = 5;
    }

    public static class Settings {
        public int dim;
        public String pvp = DEFAULT;
        public String gamemode = DEFAULT;
        public String keepInventory = DEFAULT; // DEFAULT / ON / OFF
        public String mobs = "all";           // all / none / anything else = no monsters
        public String welcome = DEFAULT;
        public WorldExtras extras = new WorldExtras();
        public Subworld.Abyss abyss = new Subworld.Abyss();
        public @Nullable BorderData border;    // persisted border, null if none
        public boolean noMenuTeleport;
        /* access rule, "always" by default */
        public String access = "always";
        public long price;
        public String advancement = DEFAULT;
        public List<String> roles = new ArrayList<>();
        public String age = DEFAULT;
        /* per-world sky look, "default" unless changed */
        public String sky = "default";
        /* sky/fog colors, 0xRRGGBB, fog -1 = unset */
        public int skyColor = 0x101020;
        public int fogColor = -1;
        public boolean ownQuests;
        /* quest chapter list of this world */
        public java.util.List<String> questChapters = new java.util.ArrayList<>();

        /* access rules of this world presented as a subworld so the shared access tooling can use them */
        public Subworld accessView() {
            // Builds a fresh Subworld on each call; the roles list is copied, so edits to the view
            // do not reach these settings until copyAccess.
            Subworld s = new Subworld();
            s.id = WorldAccess.key(dim);
            s.name = WorldNames.displayName(dim);
            s.enabled = true; // main worlds are always enabled
            s.access = access;
            s.price = price;
            s.advancement = advancement;
            s.roles = new ArrayList<>(roles);
            s.age = age;
            return s;
        }

        /**
         * Writes an edited view back: a negative price becomes 0, and a null advancement or age
         * becomes empty.
         */
        public void copyAccess(Subworld s) {
            access = s.access;
            price = Math.max(0, s.price);
            advancement = s.advancement == null ? "" : s.advancement;
            roles = new ArrayList<>(s.roles);
            age = s.age == null ? "" : s.age;
        }

        /**
         * Replaces nulls left by deserialization with defaults, so readers can skip null checks.
         * mobs, access and sky also treat an empty string as their default, and extras and abyss
         * normalize themselves. border stays nullable.
         */
        public void normalize() {
            if (pvp == null) pvp = DEFAULT;
            if (gamemode == null) gamemode = DEFAULT;
            if (keepInventory == null) keepInventory = DEFAULT;
            if (mobs == null || mobs.isEmpty()) mobs = "all";
            if (welcome == null) welcome = DEFAULT;
            if (extras == null) extras = new WorldExtras();
            extras.normalize();
            if (abyss == null) abyss = new Subworld.Abyss();
            abyss.normalize();
            if (access == null || access.isEmpty()) access = "always";
            if (advancement == null) advancement = "";
            if (roles == null) roles = new ArrayList<>();
            if (age == null) age = DEFAULT;
            if (sky == null || sky.isEmpty()) sky = "default";
            if (questChapters == null) questChapters = new java.util.ArrayList<>();
        }

        /**
         * Calls isEmpty on fields directly, so it relies on normalize having run. price,
         * advancement, roles, border, skyColor and questChapters are not checked, so an entry that
         * sets only a price counts as not customized.
         */
        public boolean customized() {
            return !DEFAULT.equals(pvp) || !gamemode.isEmpty() || !DEFAULT.equals(keepInventory)
                    || !"all".equals(mobs) || !welcome.isEmpty() || extras.any() || abyss.enabled
                    || noMenuTeleport || !"always".equals(access) || !age.isEmpty()
                    || !"default".equals(sky) || fogColor >= 0 || ownQuests;
        }
    }

    /**
     * Gson type used to read the whole file as a list of Settings.
     */
    private static final Type LIST = new TypeToken<ArrayList<Settings>>() { }.getType();
    /**
     * Insertion order is kept, so save writes entries in the order they were loaded or created.
     */
    private static final Map<Integer, Settings> BY_DIM = new LinkedHashMap<>();
    private static boolean dirty;
    private static boolean loaded;

    private WorldSettings() { }

    private static File file() { return DataStore.file("world_settings.json"); }

    public static void load() {
        BY_DIM.clear();
        // Null entries are skipped, and for duplicate dimensions the later entry replaces the
        // earlier one.
        List<Settings> list = JsonUtil.readType(file(), LIST, new ArrayList<>());
        if (list != null) {
            for (Settings s : list) {
                if (s == null) continue;
                s.normalize();
                BY_DIM.put(s.dim, s);
            }
        }
        dirty = false;
        loaded = true;
        // Refreshed after every load so SubworldDims sees the new map.
        com.drararia.subworld.SubworldDims.refreshCache();
    }

    public static void save() {
        if (!loaded) return; // never wipe the file before startup loaded it
        // dirty is cleared only when the write reports success, so a failed write is retried by
        // the next saveIfDirty.
        if (JsonUtil.write(file(), new ArrayList<>(BY_DIM.values()))) dirty = false;
    }

    public static void saveIfDirty() { if (dirty) save(); }

    public static void markDirty() { dirty = true; }

    /** Mutable settings for a dimension (creating an empty entry). */
    public static Settings get(int dim) {
        // On a miss, a normalized default entry is created and stored, so it is written out by the
        // next save even if it is never customized.
        Settings s = BY_DIM.get(dim);
        if (s == null) {
            s = new Settings();
            s.dim = dim;
            s.normalize();
            BY_DIM.put(dim, s);
        }
        return s;
    }

    /** Existing settings without creating one. */
    @Nullable
    public static Settings peek(int dim) { return BY_DIM.get(dim); }

    /**
     * Returns a new list, but the Settings objects in it are the stored ones.
     */
    public static List<Settings> all() { return new ArrayList<>(BY_DIM.values()); }

    /** A world's customization was edited: persist and resync the main worlds. */
    public static void changed() {
        // Saves before resyncing, so the resync runs after the file has been written.
        save();
        com.drararia.subworld.SubworldDims.syncMainWorlds();
    }
}
