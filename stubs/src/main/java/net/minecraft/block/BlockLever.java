// Stand-in for Minecraft 1.12.2's BlockLever: only what the mod calls.
package net.minecraft.block;

public class BlockLever extends Block {
}
