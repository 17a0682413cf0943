// Stand-in for Forge 1.12.2's ItemStackHandler: only what the mod calls.
package net.minecraftforge.items;

public class ItemStackHandler implements IItemHandlerModifiable {
}
