// Stand-in for Minecraft 1.12.2's WorldType: only what the mod calls.
package net.minecraft.world;

import javax.annotation.Nullable;

import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.gen.ChunkGeneratorFlat;
import net.minecraft.world.gen.IChunkGenerator;

public class WorldType {
    /** All types by id; empty slots are null. */
    public static final WorldType[] field_77139_a = new WorldType[16];

    public static final WorldType field_77137_b = new WorldType(0, "default");
    public static final WorldType field_77138_c = new WorldType(1, "flat");
    public static final WorldType LARGE_BIOMES = new WorldType(2, "largeBiomes");
    public static final WorldType AMPLIFIED = new WorldType(3, "amplified");
    public static final WorldType field_180272_g = new WorldType(4, "customized");
    public static final WorldType field_77136_e = new WorldType(8, "default_1_1");

    private final int id;
    private final String name;

    private WorldType(int id, String name) {
        this.id = id;
        this.name = name;
        field_77139_a[id] = this;
    }

    public String func_77127_a() {
        return name;
    }


    /** By name, ignoring case; null if unknown. */
    @Nullable
    public static WorldType func_77130_a(String name) {
        if (name == null) return null;
        for (WorldType t : field_77139_a) {
            if (t != null && t.name.equalsIgnoreCase(name)) return t;
        }
        return null;
    }

    public BiomeProvider getBiomeProvider(World world) {
        // Flat worlds get this plain provider too, while vanilla gives them a single-biome
        // provider from the flat preset.
        return new BiomeProvider(world.func_72912_H());
    }

    /** Terrain is not simulated: every type generates the flat layers of its options or the default preset. */
    public IChunkGenerator getChunkGenerator(World world, String options) {
        return new ChunkGeneratorFlat(world, world.func_72905_C(), false, options);
    }

    @Override
    public String toString() {
        return name;
    }
}
