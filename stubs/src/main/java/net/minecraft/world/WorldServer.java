// Stand-in for Minecraft 1.12.2's WorldServer: only what the mod calls.
package net.minecraft.world;

public class WorldServer extends World {
}
