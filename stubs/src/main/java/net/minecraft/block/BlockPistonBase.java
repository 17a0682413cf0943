// Stand-in for Minecraft 1.12.2's BlockPistonBase: only what the mod calls.
package net.minecraft.block;

public class BlockPistonBase extends Block {
}
