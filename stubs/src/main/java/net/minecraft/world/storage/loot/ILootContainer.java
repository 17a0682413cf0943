// Stand-in for Minecraft 1.12.2's ILootContainer: only what the mod calls.
package net.minecraft.world.storage.loot;

public interface ILootContainer {
}
