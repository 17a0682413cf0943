// Stand-in for Minecraft 1.12.2's BiomeProviderSingle: only what the mod calls.
package net.minecraft.world.biome;

public class BiomeProviderSingle extends BiomeProvider {
}
