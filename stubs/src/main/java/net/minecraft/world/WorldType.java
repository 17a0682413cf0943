// Stand-in for Minecraft 1.12.2's WorldType: only what the mod calls.
package net.minecraft.world;

public class WorldType {
}
