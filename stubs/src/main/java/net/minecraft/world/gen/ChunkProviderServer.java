// Stand-in for Minecraft 1.12.2's ChunkProviderServer: only what the mod calls.
package net.minecraft.world.gen;

import net.minecraft.world.chunk.IChunkProvider;

public class ChunkProviderServer implements IChunkProvider {
}
