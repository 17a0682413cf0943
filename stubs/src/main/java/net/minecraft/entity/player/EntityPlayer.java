// Stand-in for Minecraft 1.12.2's EntityPlayer: only what the mod calls.
package net.minecraft.entity.player;

import net.minecraft.entity.EntityLivingBase;

public class EntityPlayer extends EntityLivingBase {
}
