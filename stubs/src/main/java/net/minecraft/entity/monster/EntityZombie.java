// Stand-in for Minecraft 1.12.2's EntityZombie: only what the mod calls.
package net.minecraft.entity.monster;

public class EntityZombie extends EntityMob {
}
