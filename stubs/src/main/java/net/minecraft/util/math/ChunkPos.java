// Stand-in for Minecraft 1.12.2's ChunkPos: only what the mod calls.
package net.minecraft.util.math;

public class ChunkPos {
}
