// Stand-in for Minecraft 1.12.2's EnumSkyBlock: only what the mod calls.
package net.minecraft.world;

public enum EnumSkyBlock {
    /**
     * BLOCK comes first; Minecraft orders SKY, BLOCK, so the ordinals differ.
     */
    BLOCK, SKY;
}
