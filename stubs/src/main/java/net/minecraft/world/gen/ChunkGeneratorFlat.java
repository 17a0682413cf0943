// Stand-in for Minecraft 1.12.2's ChunkGeneratorFlat: only what the mod calls.
package net.minecraft.world.gen;

public class ChunkGeneratorFlat implements IChunkGenerator {
}
