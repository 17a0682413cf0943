// Stand-in for Forge 1.12.2's ITeleporter: only what the mod calls.
package net.minecraftforge.common.util;

import net.minecraft.entity.Entity;
import net.minecraft.world.World;

public interface ITeleporter {
    /** Puts the entity at its place in the new world. */
    void placeEntity(World world, Entity entity, float yaw);
}
