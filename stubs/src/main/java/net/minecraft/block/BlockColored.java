// Stand-in for Minecraft 1.12.2's BlockColored: only what the mod calls.
package net.minecraft.block;

public class BlockColored extends Block {
}
