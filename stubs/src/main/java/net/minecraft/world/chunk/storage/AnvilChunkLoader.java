// Stand-in for Minecraft 1.12.2's AnvilChunkLoader: only what the mod calls.
package net.minecraft.world.chunk.storage;

public class AnvilChunkLoader implements IChunkLoader {
}
