// Stand-in for Minecraft 1.12.2's FixTypes: only what the mod calls.
package net.minecraft.util.datafix;

public enum FixTypes {
    LEVEL, PLAYER, CHUNK, BLOCK_ENTITY, ENTITY, ITEM_INSTANCE, OPTIONS, STRUCTURE;
}
