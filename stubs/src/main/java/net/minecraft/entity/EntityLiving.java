// Stand-in for Minecraft 1.12.2's EntityLiving: only what the mod calls.
package net.minecraft.entity;

public class EntityLiving extends EntityLivingBase {
}
