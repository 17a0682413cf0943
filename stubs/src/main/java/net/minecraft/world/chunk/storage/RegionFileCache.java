// Stand-in for Minecraft 1.12.2's RegionFileCache: only what the mod calls.
package net.minecraft.world.chunk.storage;

public class RegionFileCache {
}
