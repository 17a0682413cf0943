// Stand-in for Forge 1.12.2's ForgeRegistry: a plain map from registry name to entry, in registration order.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/**
 * A plain name-to-entry map in insertion order; unlike Forge's registry it assigns no numeric ids
 * and is never locked, so registering still works at any time.
 */
public class ForgeRegistry<V extends IForgeRegistryEntry<V>> implements IForgeRegistry<V> {
    private final Class<V> type;
    private final Map<ResourceLocation, V> entries = new LinkedHashMap<>();

    public ForgeRegistry(Class<V> type) {
        this.type = type;
    }

    public Class<V> getRegistrySuperType() {
        return type;
    }

    /** Adds (or replaces) the entry under its registry name, which must be set. */
    public synchronized void register(V value) {
        ResourceLocation name = value.getRegistryName();
        if (name == null) {
            throw new IllegalArgumentException("Registry entry without a name: " + value);
        }
        entries.put(name, value);
    }

    @SafeVarargs
    public final void registerAll(V... values) {
        for (V v : values) register(v);
    }

    public boolean containsKey(ResourceLocation key) {
        return entries.containsKey(key);
    }

    public V getValue(ResourceLocation key) {
        return key == null ? null : entries.get(key);
    }

    public ResourceLocation getKey(V value) {
        if (value == null) return null;
        ResourceLocation name = value.getRegistryName();
        return name != null && entries.get(name) == value ? name : null;
    }

    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(entries.keySet());
    }

    public Collection<V> getValuesCollection() {
        return Collections.unmodifiableCollection(entries.values());
    }

    public Set<Map.Entry<ResourceLocation, V>> getEntries() {
        return Collections.unmodifiableSet(entries.entrySet());
    }
}
