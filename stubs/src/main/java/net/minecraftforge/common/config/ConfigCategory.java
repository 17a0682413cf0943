// Stand-in for Forge 1.12.2's ConfigCategory: only what the mod calls.
package net.minecraftforge.common.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A named group of properties, kept sorted by key. */
public class ConfigCategory {
    private final String name;
    final Map<String, Property> properties = new TreeMap<>();
    boolean changed;

    public ConfigCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Property get(String key) {
        return properties.get(key);
    }

    public void put(String key, Property property) {
        properties.put(key, property);
        changed = true;
    }

    public Property remove(String key) {
        Property p = properties.remove(key);
        if (p != null) changed = true;
        return p;
    }

    /** Key to property, sorted by key. */
    public Map<String, Property> getValues() {
        return java.util.Collections.unmodifiableMap(properties);
    }

    /**
     * Always in key order; Forge follows a property order when one is set.
     */
    public List<Property> getOrderedValues() {
        return new ArrayList<>(properties.values());
    }
}
