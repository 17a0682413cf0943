// Stand-in for Minecraft 1.12.2's Biome: only what the mod calls.
package net.minecraft.world.biome;

import net.minecraftforge.registries.IForgeRegistryEntry;

public class Biome extends IForgeRegistryEntry.Impl<Biome> {
    public static class SpawnListEntry {
    }
}
