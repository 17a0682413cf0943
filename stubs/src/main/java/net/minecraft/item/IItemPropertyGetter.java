// Stand-in for Minecraft 1.12.2's IItemPropertyGetter: only what the mod calls.
package net.minecraft.item;

public interface IItemPropertyGetter {
}
