// Stand-in for Minecraft 1.12.2's IChunkLoader: only what the mod calls.
package net.minecraft.world.chunk.storage;

public interface IChunkLoader {
}
