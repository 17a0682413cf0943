// Stand-in for Minecraft 1.12.2's BlockEnderChest: only what the mod calls.
package net.minecraft.block;

public class BlockEnderChest extends BlockContainer {
}
