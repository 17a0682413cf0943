// Stand-in for Minecraft 1.12.2's BlockTrapDoor: only what the mod calls.
package net.minecraft.block;

import net.minecraft.block.material.Material;

/**
 * No facing, open or half properties here, unlike Minecraft's trapdoor.
 */
public class BlockTrapDoor extends Block {
    public BlockTrapDoor(Material material) {
        super(material);
    }
}
