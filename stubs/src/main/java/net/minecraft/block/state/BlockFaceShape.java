// Stand-in for Minecraft 1.12.2's BlockFaceShape: only what the mod calls.
package net.minecraft.block.state;

/**
 * Minecraft's enum has seven more shapes between these two.
 */
public enum BlockFaceShape {
    SOLID,
    UNDEFINED;
}
