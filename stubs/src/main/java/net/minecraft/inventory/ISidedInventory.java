// Stand-in for Minecraft 1.12.2's ISidedInventory: only what the mod calls.
package net.minecraft.inventory;

public interface ISidedInventory extends IInventory {
}
