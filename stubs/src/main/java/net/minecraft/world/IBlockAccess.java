// Stand-in for Minecraft 1.12.2's IBlockAccess: only what the mod calls.
package net.minecraft.world;

public interface IBlockAccess {
}
