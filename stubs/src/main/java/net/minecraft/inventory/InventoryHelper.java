// Stand-in for Minecraft 1.12.2's InventoryHelper: only what the mod calls.
package net.minecraft.inventory;

public class InventoryHelper {
}
