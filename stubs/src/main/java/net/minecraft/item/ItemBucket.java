// Stand-in for Minecraft 1.12.2's ItemBucket: only what the mod calls.
package net.minecraft.item;

public class ItemBucket extends Item {
}
