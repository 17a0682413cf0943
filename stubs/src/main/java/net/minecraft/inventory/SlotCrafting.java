// Stand-in for Minecraft 1.12.2's SlotCrafting: only what the mod calls.
package net.minecraft.inventory;

public class SlotCrafting extends Slot {
}
