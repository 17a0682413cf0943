// Stand-in for Minecraft 1.12.2's WorldBorder: only what the mod calls.
package net.minecraft.world.border;

public class WorldBorder {
}
