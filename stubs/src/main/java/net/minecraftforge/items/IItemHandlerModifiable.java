// Stand-in for Forge 1.12.2's IItemHandlerModifiable: only what the mod calls.
package net.minecraftforge.items;

public interface IItemHandlerModifiable extends IItemHandler {
}
