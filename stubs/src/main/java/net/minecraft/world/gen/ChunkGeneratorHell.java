// Stand-in for Minecraft 1.12.2's ChunkGeneratorHell: only what the mod calls.
package net.minecraft.world.gen;

public class ChunkGeneratorHell implements IChunkGenerator {
}
