// Stand-in for Minecraft 1.12.2's EntityAgeable: only what the mod calls.
package net.minecraft.entity;

public class EntityAgeable extends EntityCreature {
}
