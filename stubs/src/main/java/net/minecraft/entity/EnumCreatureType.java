// Stand-in for Minecraft 1.12.2's EnumCreatureType: only what the mod calls.
package net.minecraft.entity;

public enum EnumCreatureType {
    /**
     * Lacks AMBIENT and WATER_CREATURE.
     */
    MONSTER, CREATURE;
}
