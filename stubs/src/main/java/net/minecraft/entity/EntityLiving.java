// Stand-in for Minecraft 1.12.2's EntityLiving: only what the mod calls.
package net.minecraft.entity;

import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.World;

public abstract class EntityLiving extends EntityLivingBase {
    private boolean persistent, noAI;
    private final float[] dropChances = {0.085F, 0.085F, 0.085F, 0.085F, 0.085F, 0.085F};

    public EntityLiving(World world) {
        super(world);
    }

    /** Never despawns. */
    public void func_110163_bv() {
        persistent = true;
    }

    public void func_184642_a(EntityEquipmentSlot slot, float chance) {
        dropChances[slotIndex(slot)] = chance;
    }

    public void func_94061_f(boolean value) {
        noAI = value;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        super.func_70014_b(tag);
        // Only these two flags are saved here, while Minecraft also saves drop chances, loot
        // pickup and more.
        tag.func_74757_a("PersistenceRequired", persistent);
        tag.func_74757_a("NoAI", noAI);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        super.func_70037_a(tag);
        persistent = tag.func_74767_n("PersistenceRequired");
        noAI = tag.func_74767_n("NoAI");
    }
}
