// Stand-in for Minecraft 1.12.2's EntityZombie: only what the mod calls.
package net.minecraft.entity.monster;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityZombie extends EntityMob {
    private boolean child;

    public EntityZombie(World world) {
        super(world);
        entityKey = new ResourceLocation("minecraft:zombie");
        field_70131_O = 1.95F;
    }

    public void func_82227_f(boolean value) {
        // Only sets the flag; Minecraft also changes the zombie's size and speed.
        child = value;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        tag.func_74757_a("IsBaby", child);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        child = tag.func_74767_n("IsBaby");
    }
}
