// Stand-in for Minecraft 1.12.2's EntityEnderman: only what the mod calls.
package net.minecraft.entity.monster;

public class EntityEnderman extends EntityMob {
}
