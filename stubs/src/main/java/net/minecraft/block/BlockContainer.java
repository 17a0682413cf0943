// Stand-in for Minecraft 1.12.2's BlockContainer: only what the mod calls.
package net.minecraft.block;

public class BlockContainer extends Block {
}
