// Stand-in for Minecraft 1.12.2's IInventory: only what the mod calls.
package net.minecraft.inventory;

public interface IInventory {
}
