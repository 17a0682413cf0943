// Stand-in for Minecraft 1.12.2's Chunk: only what the mod calls.
package net.minecraft.world.chunk;

public class Chunk {
}
