// Stand-in for Minecraft 1.12.2's BlockRenderLayer: only what the mod calls.
package net.minecraft.util;

public enum BlockRenderLayer {
    CUTOUT, SOLID, TRANSLUCENT;
}
