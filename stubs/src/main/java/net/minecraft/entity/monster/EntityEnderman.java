// Stand-in for Minecraft 1.12.2's EntityEnderman: only what the mod calls.
package net.minecraft.entity.monster;

import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityEnderman extends EntityMob {
    public EntityEnderman(World world) {
        super(world);
        entityKey = new ResourceLocation("minecraft:enderman");
        field_70131_O = 2.9F;
    }
}
