// Stand-in for Minecraft 1.12.2's EntityLivingBase: only what the mod calls.
package net.minecraft.entity;

public class EntityLivingBase extends Entity {
}
