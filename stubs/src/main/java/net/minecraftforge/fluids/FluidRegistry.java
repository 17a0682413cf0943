// Stand-in for Forge 1.12.2's FluidRegistry: only what the mod calls.
package net.minecraftforge.fluids;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.item.Item;
import net.minecraftforge.fml.common.registry.ForgeRegistries;

/** Fluids by name, which of them have a bucket, and the shared filled-bucket item. */
public class FluidRegistry {
    private static final Map<String, Fluid> FLUIDS = new LinkedHashMap<>();
    private static final Set<Fluid> BUCKETS = new LinkedHashSet<>();
    private static Item universalBucket;

    /** Registers the fluid under its name; false when the name is already taken. */
    public static boolean registerFluid(Fluid fluid) {
        if (FLUIDS.containsKey(fluid.getName())) return false;
        FLUIDS.put(fluid.getName(), fluid);
        return true;
    }

    public static boolean isFluidRegistered(@Nullable Fluid fluid) {
        return fluid != null && FLUIDS.get(fluid.getName()) == fluid;
    }

    public static boolean isFluidRegistered(String name) {
        return FLUIDS.containsKey(name);
    }

    @Nullable
    public static Fluid getFluid(String name) {
        return FLUIDS.get(name);
    }

    public static Map<String, Fluid> getRegisteredFluids() {
        return Collections.unmodifiableMap(FLUIDS);
    }

    /** Turns on the shared filled-bucket item ("forge:bucketfilled"). */
    public static void enableUniversalBucket() {
        if (universalBucket != null) return;
        universalBucket = new Item().func_77625_d(1);
        universalBucket.setRegistryName("forge", "bucketfilled");
        universalBucket.func_77655_b("forge.bucketFilled");
        ForgeRegistries.ITEMS.register(universalBucket);
    }

    public static boolean isUniversalBucketEnabled() {
        return universalBucket != null;
    }

    @Nullable
    static Item universalBucket() {
        return universalBucket;
    }

    /** Lists the registered fluid as having a bucket; false when it is not registered. */
    public static boolean addBucketForFluid(Fluid fluid) {
        // Unregistered fluids are refused and repeats return true; Forge registers the fluid first
        // and returns false for a repeat.
        if (!isFluidRegistered(fluid)) return false;
        BUCKETS.add(fluid);
        return true;
    }

    public static Set<Fluid> getBucketFluids() {
        return Collections.unmodifiableSet(BUCKETS);
    }
}
