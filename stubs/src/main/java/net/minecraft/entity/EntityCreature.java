// Stand-in for Minecraft 1.12.2's EntityCreature: only what the mod calls.
package net.minecraft.entity;

public class EntityCreature extends EntityLiving {
}
