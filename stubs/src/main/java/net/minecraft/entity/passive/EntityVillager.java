// Stand-in for Minecraft 1.12.2's EntityVillager: only what the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityAgeable;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityVillager extends EntityAgeable {
    private int profession;

    public EntityVillager(World world) {
        super(world);
        entityKey = new ResourceLocation("minecraft:villager");
        field_70131_O = 1.95F;
    }

    public void func_70938_b(int id) {
        profession = id;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Only Profession is saved; Minecraft also saves career, riches, offers and inventory.
        tag.func_74768_a("Profession", profession);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        profession = tag.func_74762_e("Profession");
    }
}
