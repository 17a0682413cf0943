// Stand-in for Minecraft 1.12.2's EnumBlockRenderType: only what the mod calls.
package net.minecraft.util;

public enum EnumBlockRenderType {
    INVISIBLE, LIQUID, ENTITYBLOCK_ANIMATED, MODEL;
}
