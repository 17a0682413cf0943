// Stand-in for Minecraft 1.12.2's EntityXPOrb: only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityXPOrb extends Entity {
    /** Experience carried. */
    public int field_70530_e;

    public EntityXPOrb(World world) {
        super(world);
        entityKey = new ResourceLocation("minecraft:xp_orb");
        field_70130_N = field_70131_O = 0.5F;
    }

    public EntityXPOrb(World world, double x, double y, double z, int value) {
        this(world);
        func_70107_b(x, y, z);
        field_70530_e = value;
    }

    /** Largest orb size not above the given experience. */
    public static int func_70527_a(int xp) {
        int[] sizes = {2477, 1237, 617, 307, 149, 73, 37, 17, 7, 3, 1};
        for (int s : sizes) {
            if (xp >= s) return s;
        }
        return 1;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        // Only Value is saved here; Minecraft's orb also saves Health and Age.
        tag.func_74768_a("Value", field_70530_e);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        field_70530_e = tag.func_74762_e("Value");
    }
}
