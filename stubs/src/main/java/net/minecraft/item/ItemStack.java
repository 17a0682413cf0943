// Stand-in for Minecraft 1.12.2's ItemStack: only what the mod calls.
package net.minecraft.item;

public class ItemStack {
}
