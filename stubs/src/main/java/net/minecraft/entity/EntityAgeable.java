// Stand-in for Minecraft 1.12.2's EntityAgeable: only what the mod calls.
package net.minecraft.entity;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityAgeable extends EntityCreature {
    private int growingAge;

    public EntityAgeable(World world) {
        super(world);
    }

    /** Age in ticks; negative is a child. */
    public void func_70873_a(int age) {
        growingAge = age;
    }

    public boolean func_70631_g_() {
        return growingAge < 0;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Writes no ForcedAge, which Minecraft saves beside Age.
        tag.func_74768_a("Age", growingAge);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        growingAge = tag.func_74762_e("Age");
    }
}
