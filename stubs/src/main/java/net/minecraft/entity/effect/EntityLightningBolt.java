// Stand-in for Minecraft 1.12.2's EntityLightningBolt: only what the mod calls.
package net.minecraft.entity.effect;

import net.minecraft.entity.Entity;

public class EntityLightningBolt extends Entity {
}
