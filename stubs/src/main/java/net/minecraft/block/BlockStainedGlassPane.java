// Stand-in for Minecraft 1.12.2's BlockStainedGlassPane: only what the mod calls.
package net.minecraft.block;

public class BlockStainedGlassPane extends Block {
}
