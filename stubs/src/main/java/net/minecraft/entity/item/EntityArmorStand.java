// Stand-in for Minecraft 1.12.2's EntityArmorStand: only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityLivingBase;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityArmorStand extends EntityLivingBase {
    public EntityArmorStand(World world) {
        super(world);
        entityKey = new ResourceLocation("minecraft:armor_stand");
        field_70130_N = 0.5F;
        field_70131_O = 1.975F;
    }
}
