// Stand-in for Minecraft 1.12.2's ChunkGeneratorEnd: only what the mod calls.
package net.minecraft.world.gen;

public class ChunkGeneratorEnd implements IChunkGenerator {
}
