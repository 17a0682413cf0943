// Stand-in for Minecraft 1.12.2's Biomes: only what the mod calls.
package net.minecraft.init;

import net.minecraft.world.biome.Biome;

public class Biomes {
    public static final Biome field_76772_c = biome("plains");
    public static final Biome field_76778_j = biome("nether");
    public static final Biome field_76779_k = biome("end");
    public static final Biome field_185440_P = biome("void");

    /**
     * Unlike Minecraft's, these biomes are never registered.
     */
    private static Biome biome(String name) {
        Biome b = new Biome() {
        };
        b.setRegistryName("minecraft", name);
        return b;
    }
}
