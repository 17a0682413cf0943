/*
 * Registers subworld dimensions with Forge under one shared DimensionType and mirrors them on
 * clients through PacketSubworldSync. On the server, register records each dimension it registers
 * itself, so unregisterAll removes only those. refreshCache rebuilds the views that fullSync
 * sends: subworld dimensions plus eligible main worlds. On the client, applyOnClient registers
 * unseen non-main dimensions and, on a full sync, drops those no longer listed, while CLIENT_VIEWS
 * keeps the latest view per dimension.
 */
package com.drararia.subworld;

import com.drararia.DraraRia;
import com.drararia.config.EcoConfig;
import com.drararia.network.PacketHandler;
import com.drararia.network.packet.PacketSubworldSync;
import com.drararia.world.WorldSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.DimensionType;
import net.minecraftforge.common.DimensionManager;

public final class SubworldDims {

    public static DimensionType TYPE;

    /**
     * Dimensions this class registered on the server; dimensions already registered with TYPE are
     * not added.
     */
    private static final Set<Integer> SERVER_REGISTERED = new HashSet<>();

    public static final Set<Integer> CLIENT_REGISTERED = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    public static final Map<Integer, SubworldView> CLIENT_VIEWS = new ConcurrentHashMap<>();

    /**
     * Always replaced as a whole and never changed in place, so readers through the volatile field
     * see a complete list.
     */
    private static volatile List<SubworldView> cachedViews = new ArrayList<>();

    private SubworldDims() {}

    public static void registerType() {
        if (TYPE != null) return;
        TYPE = DimensionType.register("drararia_subworld", "_drararia",
                EcoConfig.subworldsDimTypeId, WorldProviderSubworld.class, false);
    }

    public static void registerAll() {
        for (SubworldDim d : SubworldRegistry.dims()) register(d.dim);
        refreshCache();
    }

    /**
     * The dimension is recorded even when registration throws IllegalArgumentException. An already
     * registered dimension of TYPE is left as it is; one of another type is only reported as an
     * error.
     */
    public static void register(int dim) {
        if (!DimensionManager.isDimensionRegistered(dim)) {
            try {
                DimensionManager.registerDimension(dim, TYPE);
            } catch (IllegalArgumentException e) {
                DraraRia.LOG.debug("Измерение {} уже зарегистрировано: {}", dim, e.toString());
            }
            SERVER_REGISTERED.add(dim);
        } else if (DimensionManager.getProviderType(dim) != TYPE) {
            DraraRia.LOG.error("Измерение {} уже занято другим модом — подмир в нём работать не будет. "
                    + "Поменяй subworlds.dim_id_start.", dim);
        }
    }

    public static void unregisterAll() {
        // Skips dimensions that are no longer registered and only logs failures, then empties both
        // the set and the cache.
        for (int dim : SERVER_REGISTERED) {
            if (!DimensionManager.isDimensionRegistered(dim)) continue;
            try {
                DimensionManager.unregisterDimension(dim);
            } catch (Exception e) {
                DraraRia.LOG.debug("Не удалось снять регистрацию измерения {}: {}", dim, e.toString());
            }
        }
        SERVER_REGISTERED.clear();
        cachedViews = new ArrayList<>();
    }

    /**
     * Removing a dimension here keeps unregisterAll from unregistering it.
     */
    public static void forget(int dim) {
        SERVER_REGISTERED.remove(dim);
    }

    /**
     * Sends a partial sync holding only this dimension's view, and nothing when its subworld is
     * not found.
     */
    public static void registerAndSync(SubworldDim d) {
        register(d.dim);
        refreshCache();
        Subworld sw = SubworldRegistry.get(d.subworld);
        if (sw != null) {
            java.util.List<SubworldView> one = new java.util.ArrayList<>();
            one.add(SubworldView.of(sw, d));
            com.drararia.network.PacketHandler.sendToAll(
                    new com.drararia.network.packet.PacketSubworldSync(false, one));
        }
    }

    public static void sync(Subworld sw) {
        refreshCache();
        List<SubworldView> views = new ArrayList<>();
        for (SubworldDim d : SubworldRegistry.dimsOf(sw.id)) views.add(SubworldView.of(sw, d));
        if (!views.isEmpty()) PacketHandler.sendToAll(new PacketSubworldSync(false, views));
    }

    /**
     * Dimensions whose subworld is missing are left out; main world views come after all subworld
     * views.
     */
    public static void refreshCache() {
        List<SubworldView> list = new ArrayList<>();
        for (SubworldDim d : SubworldRegistry.dims()) {
            Subworld sw = SubworldRegistry.get(d.subworld);
            if (sw != null) list.add(SubworldView.of(sw, d));
        }
        list.addAll(mainViews());
        cachedViews = list;
    }

    /**
     * A main world is included only when its dimension is not a subworld one, is registered, and
     * is accepted by SubworldView.mainNeeded.
     */
    private static java.util.List<SubworldView> mainViews() {
        java.util.List<SubworldView> out = new java.util.ArrayList<>();
        for (com.drararia.world.WorldSettings.Settings s : com.drararia.world.WorldSettings.all()) {
            if (SubworldRegistry.isOurs(s.dim)) continue;
            if (!net.minecraftforge.common.DimensionManager.isDimensionRegistered(s.dim)) continue;
            if (SubworldView.mainNeeded(s)) out.add(SubworldView.ofMain(s));
        }
        return out;
    }

    public static void syncMainWorlds() {
        refreshCache();
        PacketHandler.sendToAll(fullSync());
    }

    public static PacketSubworldSync fullSync() {
        // Copies the cache so that the packet holds its own list.
        return new PacketSubworldSync(true, new ArrayList<>(cachedViews));
    }

    /**
     * A partial update only adds or replaces views. A full one first unregisters every
     * client-registered dimension missing from the new list and clears all views: with 5 and 7
     * registered, a full sync of 7 and 9 unregisters 5 and registers 9.
     */
    public static void applyOnClient(boolean full, List<SubworldView> views) {
        if (full) {

            for (int dim : new ArrayList<>(CLIENT_REGISTERED)) {
                boolean still = false;
                for (SubworldView v : views) if (v.dim == dim) still = true;
                if (!still) unregisterClient(dim);
            }
            CLIENT_VIEWS.clear();
        }
        for (SubworldView v : views) {
            CLIENT_VIEWS.put(v.dim, v);
            // Main world views are only stored, never registered here.
            if (v.isMain()) continue;
            if (!DimensionManager.isDimensionRegistered(v.dim)) {
                DimensionManager.registerDimension(v.dim, TYPE);
                CLIENT_REGISTERED.add(v.dim);
            }
        }
    }

    public static void clearClient() {
        for (int dim : new ArrayList<>(CLIENT_REGISTERED)) unregisterClient(dim);
        CLIENT_VIEWS.clear();
    }

    private static void unregisterClient(int dim) {
        CLIENT_REGISTERED.remove(dim);
        // Only dimensions still of TYPE are unregistered, and errors are ignored; the id leaves
        // CLIENT_REGISTERED either way.
        if (DimensionManager.isDimensionRegistered(dim) && DimensionManager.getProviderType(dim) == TYPE) {
            try { DimensionManager.unregisterDimension(dim); } catch (Exception ignored) {}
        }
    }

    @Nullable
    public static SubworldView clientView(int dim) {
        return CLIENT_VIEWS.get(dim);
    }
}
