// Stand-in for Minecraft 1.12.2's EntityLightningBolt: only what the mod calls.
package net.minecraft.entity.effect;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityLightningBolt extends Entity {
    /** Only a visual effect: no fire, no damage. */
    private final boolean effectOnly;

    public EntityLightningBolt(World world, double x, double y, double z, boolean effectOnly) {
        super(world);
        entityKey = new ResourceLocation("minecraft:lightning_bolt");
        this.effectOnly = effectOnly;
        func_70012_b(x, y, z, 0.0F, 0.0F);
    }
}
