// Stand-in for Minecraft 1.12.2's InventoryBasic: only what the mod calls.
package net.minecraft.inventory;

public class InventoryBasic implements IInventory {
}
