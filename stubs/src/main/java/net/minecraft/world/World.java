// Stand-in for Minecraft 1.12.2's World: only what the mod calls.
package net.minecraft.world;

public class World implements IBlockAccess {
}
