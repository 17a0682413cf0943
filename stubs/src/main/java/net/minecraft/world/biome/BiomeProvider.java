// Stand-in for Minecraft 1.12.2's BiomeProvider: only what the mod calls.
package net.minecraft.world.biome;

import net.minecraft.init.Biomes;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.storage.WorldInfo;

/** Biomes of a world; without terrain every column is plains. */
public class BiomeProvider {
    protected BiomeProvider() {
    }

    public BiomeProvider(WorldInfo info) {
    }

    public Biome func_180631_a(BlockPos pos) {
        // Always plains, unlike vanilla.
        return Biomes.field_76772_c;
    }
}
