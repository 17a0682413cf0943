// Stand-in for Minecraft 1.12.2's BiomeProvider: only what the mod calls.
package net.minecraft.world.biome;

public class BiomeProvider {
}
