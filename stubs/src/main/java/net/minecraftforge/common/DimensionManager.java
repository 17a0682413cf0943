// Stand-in for Forge 1.12.2's DimensionManager: only what the mod calls.
package net.minecraftforge.common;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DimensionType;
import net.minecraft.world.GameType;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.WorldServer;
import net.minecraft.world.WorldServerMulti;
import net.minecraft.world.WorldSettings;
import net.minecraft.world.WorldType;
import net.minecraft.world.storage.WorldInfo;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.FMLCommonHandler;

/**
 * Registered dimensions (id -> DimensionType) and the loaded world of each. The overworld is dimension 0,
 * the nether -1, the end 1; other dimensions are WorldServerMulti sharing the overworld's info.
 */
public class DimensionManager {
    /** The world folder (e.g. run/world); the launcher sets it. */
    public static File rootDir;

    private static final Map<Integer, DimensionType> DIMENSIONS = new LinkedHashMap<>();
    private static final Map<Integer, WorldServer> WORLDS = new LinkedHashMap<>();
    private static final Set<Integer> UNLOAD_QUEUE = new LinkedHashSet<>();
    /** Ticks each world has stood empty (no players, not kept loaded, no chunk tickets). */
    private static final Map<Integer, Integer> EMPTY_TICKS = new java.util.HashMap<>();
    /** How long an empty world that is not kept loaded stays before it is queued to unload (15 s). */
    public static final int UNLOAD_DELAY = 300;

    static {
        DIMENSIONS.put(0, DimensionType.OVERWORLD);
        DIMENSIONS.put(-1, DimensionType.NETHER);
        DIMENSIONS.put(1, DimensionType.THE_END);
    }

    public static synchronized void registerDimension(int id, DimensionType type) {
        if (DIMENSIONS.containsKey(id)) {
            throw new IllegalArgumentException("Failed to register dimension for id " + id + ", One is already registered");
        }
        DIMENSIONS.put(id, type);
    }

    public static synchronized void unregisterDimension(int id) {
        if (!DIMENSIONS.containsKey(id)) {
            throw new IllegalArgumentException("Failed to unregister dimension for id " + id + "; No provider registered");
        }
        DIMENSIONS.remove(id);
    }

    public static synchronized boolean isDimensionRegistered(int id) {
        return DIMENSIONS.containsKey(id);
    }

    /** The dimension's type, or null when the id is not registered. */
    @Nullable
    public static synchronized DimensionType getProviderType(int id) {
        return DIMENSIONS.get(id);
    }

    /** All registered ids. */
    public static synchronized Integer[] getStaticDimensionIDs() {
        return DIMENSIONS.keySet().toArray(new Integer[0]);
    }

    /** Ids of the loaded worlds. */
    public static synchronized Integer[] getIDs() {
        return WORLDS.keySet().toArray(new Integer[0]);
    }

    public static synchronized int getNextFreeDimId() {
        int id = 2;
        while (DIMENSIONS.containsKey(id)) id++;
        return id;
    }

    @Nullable
    public static synchronized WorldServer getWorld(int id) {
        return WORLDS.get(id);
    }

    public static synchronized WorldServer[] getWorlds() {
        return WORLDS.values().toArray(new WorldServer[0]);
    }

    /** Puts a loaded world in place, or removes it when world is null. */
    public static synchronized void setWorld(int id, @Nullable WorldServer world, @Nullable MinecraftServer server) {
        // The server argument is ignored here; Forge also rebuilds the server's world array and
        // per-dimension tick-time table.
        if (world != null) WORLDS.put(id, world);
        else WORLDS.remove(id);
    }

    /** A fresh provider for a registered dimension. */
    public static WorldProvider createProviderFor(int dim) {
        DimensionType type = getProviderType(dim);
        if (type == null) throw new RuntimeException("No WorldProvider bound for dimension " + dim);
        WorldProvider provider = type.func_186070_d();
        provider.setDimension(dim);
        return provider;
    }

    /** The run's world folder. */
    @Nullable
    public static File getCurrentSaveRootDirectory() {
        // A set rootDir wins here; Forge first asks the loaded overworld's save handler for its
        // folder.
        if (rootDir != null) return rootDir;
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        return server == null ? null : server.func_71209_f(server.func_71270_I());
    }

    /**
     * Creates and loads the world of a registered dimension (the overworld first if needed), then
     * posts WorldEvent.Load. Nothing happens when it is already loaded.
     */
    public static void initDimension(int dim) {
        if (getWorld(dim) != null) return;
        if (!isDimensionRegistered(dim)) {
            throw new IllegalArgumentException("Provider type for dimension " + dim + " does not exist!");
        }
        MinecraftServer server = FMLCommonHandler.instance().getMinecraftServerInstance();
        WorldServer world;
        if (dim == 0) {
            // A fixed seed-0 survival world with default terrain, not read from any save.
            WorldInfo info = new WorldInfo(new WorldSettings(0L, GameType.SURVIVAL, true, false,
                    WorldType.field_77137_b), "world");
            world = new WorldServer(server, info, 0);
        } else {
            WorldServer overworld = getWorld(0);
            // Here a missing overworld is loaded first; Forge throws in this case.
            if (overworld == null) {
                initDimension(0);
                overworld = getWorld(0);
            }
            world = new WorldServerMulti(server, dim, overworld);
        }
        setWorld(dim, world, server);
        world.func_175643_b();
        MinecraftForge.EVENT_BUS.post(new WorldEvent.Load(world));
    }

    /** Queues a world to unload at the end of the tick (see unloadWorlds); the overworld stays. */
    public static synchronized void unloadWorld(int id) {
        if (id != 0) UNLOAD_QUEUE.add(id);
    }

    /**
     * Unloads the queued worlds that have no players: saves them, posts WorldEvent.Unload and
     * drops them. Worlds with players stay loaded.
     */
    public static void unloadWorlds() {
        List<Integer> ids;
        synchronized (DimensionManager.class) {
            ids = new ArrayList<>(UNLOAD_QUEUE);
            UNLOAD_QUEUE.clear();
        }
        for (int id : ids) {
            WorldServer w = getWorld(id);
            EMPTY_TICKS.remove(id);
            if (w == null || !w.field_73010_i.isEmpty()) continue;
            try {
                w.func_73044_a(true, null);
            } catch (MinecraftException e) {
                System.err.println("Could not save dimension " + id + ": " + e.getMessage());
            }
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(w));
            if (w instanceof WorldServerMulti) ((WorldServerMulti) w).unlinkBorder();
            setWorld(id, null, w.func_73046_m());
            net.minecraft.world.chunk.storage.RegionFileCache.drop(w.getChunkSaveLocation());
        }
    }

    /**
     * One tick of every loaded world (time, scheduled blocks, entities, tile entities), then the unloads: a world
     * that has stood empty for UNLOAD_DELAY ticks, is not kept loaded and holds no chunk tickets is queued too.
     */
    public static void tickWorlds() {
        for (WorldServer w : getWorlds()) {
            w.func_72835_b();
            w.func_72939_s();
            int id = w.field_73011_w.getDimension();
            DimensionType type = getProviderType(id);
            if (id != 0 && w.field_73010_i.isEmpty() && (type == null || !type.shouldLoadSpawn())
                    && ForgeChunkManager.getPersistentChunksFor(w).isEmpty()) {
                if (EMPTY_TICKS.merge(id, 1, Integer::sum) >= UNLOAD_DELAY) unloadWorld(id);
            } else {
                EMPTY_TICKS.remove(id);
            }
        }
        unloadWorlds();
    }

    /** Forgets all worlds (server stop). */
    public static void unloadAll() {
        for (Integer id : getIDs()) {
            WorldServer w = getWorld(id);
            MinecraftForge.EVENT_BUS.post(new WorldEvent.Unload(w));
            if (w instanceof WorldServerMulti) ((WorldServerMulti) w).unlinkBorder();
            setWorld(id, null, null);
            net.minecraft.world.chunk.storage.RegionFileCache.drop(w.getChunkSaveLocation());
        }
        synchronized (DimensionManager.class) {
            UNLOAD_QUEUE.clear();
            EMPTY_TICKS.clear();
        }
    }
}
