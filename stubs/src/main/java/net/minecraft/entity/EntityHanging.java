// Stand-in for Minecraft 1.12.2's EntityHanging: only what the mod calls.
package net.minecraft.entity;

import net.minecraft.world.World;

public abstract class EntityHanging extends Entity {
    public EntityHanging(World world) {
        super(world);
    }
}
