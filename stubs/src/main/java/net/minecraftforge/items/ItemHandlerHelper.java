// Stand-in for Forge 1.12.2's ItemHandlerHelper: only what the mod calls.
package net.minecraftforge.items;

public class ItemHandlerHelper {
}
