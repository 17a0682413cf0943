// Stand-in for Minecraft 1.12.2's InventoryPlayer: only what the mod calls.
package net.minecraft.entity.player;

import net.minecraft.inventory.IInventory;

public class InventoryPlayer implements IInventory {
}
