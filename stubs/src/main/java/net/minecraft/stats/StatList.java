// Stand-in for Minecraft 1.12.2's StatList: only what the mod calls.
package net.minecraft.stats;

import net.minecraft.block.Block;

public class StatList {
    /** "Mined" statistic of a block. */
    public static StatBase func_188055_a(Block block) {
        // Each call makes a new object here, while Minecraft returns a registered one.
        return new StatBase("stat.mineBlock." + block.getRegistryName());
    }
}
