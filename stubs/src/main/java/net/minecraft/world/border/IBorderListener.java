// Stand-in for Minecraft 1.12.2's IBorderListener: only what the mod calls.
package net.minecraft.world.border;

public interface IBorderListener {
}
