// Stand-in for Minecraft 1.12.2's BlockButton: only what the mod calls.
package net.minecraft.block;

public class BlockButton extends Block {
}
