// Stand-in for Minecraft 1.12.2's BlockTrapDoor: only what the mod calls.
package net.minecraft.block;

public class BlockTrapDoor extends Block {
}
