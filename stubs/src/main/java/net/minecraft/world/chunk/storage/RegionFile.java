// Stand-in for Minecraft 1.12.2's RegionFile: only what the mod calls.
package net.minecraft.world.chunk.storage;

public class RegionFile {
}
