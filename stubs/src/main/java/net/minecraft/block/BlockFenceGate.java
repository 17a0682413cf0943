// Stand-in for Minecraft 1.12.2's BlockFenceGate: only what the mod calls.
package net.minecraft.block;

public class BlockFenceGate extends BlockHorizontal {
}
