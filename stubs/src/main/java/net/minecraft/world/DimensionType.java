// Stand-in for Minecraft 1.12.2's DimensionType: only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A kind of dimension: id, name, folder suffix and provider class. A plain class; register adds more. */
public class DimensionType {
    private static final List<DimensionType> VALUES = new ArrayList<>();

    /**
     * All three use the base WorldProvider; Minecraft gives each dimension its own provider class.
     */
    public static final DimensionType OVERWORLD = new DimensionType(0, "overworld", "", WorldProvider.class, true);
    public static final DimensionType NETHER = new DimensionType(-1, "the_nether", "_nether", WorldProvider.class, false);
    public static final DimensionType THE_END = new DimensionType(1, "the_end", "_end", WorldProvider.class, false);

    private final int id;
    private final String name;
    private final String suffix;
    private final Class<? extends WorldProvider> providerClass;
    private final boolean keepLoaded;

    private DimensionType(int id, String name, String suffix, Class<? extends WorldProvider> providerClass,
                          boolean keepLoaded) {
        this.id = id;
        this.name = name;
        this.suffix = suffix;
        this.providerClass = providerClass;
        this.keepLoaded = keepLoaded;
        VALUES.add(this);
    }

    /** Forge: adds a dimension type. */
    public static DimensionType register(String name, String suffix, int id,
                                         Class<? extends WorldProvider> provider, boolean keepLoaded) {
        for (DimensionType t : VALUES) {
            if (t.name.equals(name)) throw new IllegalArgumentException("Dimension type " + name + " already exists");
        }
        return new DimensionType(id, name, suffix, provider, keepLoaded);
    }

    public static List<DimensionType> values() {
        return Collections.unmodifiableList(VALUES);
    }



    public String func_186065_b() {
        return name;
    }


    public boolean shouldLoadSpawn() {
        return keepLoaded;
    }

    /** A new provider of this type. */
    public WorldProvider func_186070_d() {
        try {
            WorldProvider provider = providerClass.getDeclaredConstructor().newInstance();
            provider.setType(this);
            return provider;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not create provider " + providerClass.getName() + " for " + name, e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
