// Stand-in for Minecraft 1.12.2's EntityArmorStand: only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityLivingBase;

public class EntityArmorStand extends EntityLivingBase {
}
