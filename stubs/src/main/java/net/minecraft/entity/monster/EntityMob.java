// Stand-in for Minecraft 1.12.2's EntityMob: only what the mod calls.
package net.minecraft.entity.monster;

import net.minecraft.entity.EntityCreature;
import net.minecraft.world.World;

public abstract class EntityMob extends EntityCreature {
    public EntityMob(World world) {
        super(world);
    }
}
