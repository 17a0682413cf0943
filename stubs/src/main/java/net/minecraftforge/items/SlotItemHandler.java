// Stand-in for Forge 1.12.2's SlotItemHandler: only what the mod calls.
package net.minecraftforge.items;

import net.minecraft.inventory.Slot;

public class SlotItemHandler extends Slot {
}
