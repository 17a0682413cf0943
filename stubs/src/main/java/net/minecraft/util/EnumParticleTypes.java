// Stand-in for Minecraft 1.12.2's EnumParticleTypes: only what the mod calls.
package net.minecraft.util;

public enum EnumParticleTypes {
    BLOCK_DUST, CLOUD, DRAGON_BREATH, END_ROD, EXPLOSION_LARGE, FLAME, PORTAL, REDSTONE, SMOKE_LARGE, SPELL_WITCH, VILLAGER_HAPPY;
}
