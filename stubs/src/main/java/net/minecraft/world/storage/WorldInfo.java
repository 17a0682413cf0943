// Stand-in for Minecraft 1.12.2's WorldInfo: only what the mod calls.
package net.minecraft.world.storage;

public class WorldInfo {
}
