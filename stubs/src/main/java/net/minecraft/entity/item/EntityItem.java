// Stand-in for Minecraft 1.12.2's EntityItem: only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.ResourceLocation;
import net.minecraft.world.World;

public class EntityItem extends Entity {
    private ItemStack item = ItemStack.field_190927_a;
    private String thrower;

    public EntityItem(World world) {
        super(world);
        entityKey = new ResourceLocation("minecraft:item");
        field_70130_N = field_70131_O = 0.25F;
    }

    public EntityItem(World world, double x, double y, double z, ItemStack stack) {
        this(world);
        func_70107_b(x, y, z);
        func_92058_a(stack);
    }

    public ItemStack func_92059_d() {
        return item;
    }

    public void func_92058_a(ItemStack stack) {
        item = stack == null ? ItemStack.field_190927_a : stack;
    }

    /** Name of the player who threw it, or null. */
    public String func_145800_j() {
        return thrower;
    }

    public void func_145799_b(String name) {
        thrower = name;
    }

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        // Only Item and Thrower are saved here, while Minecraft's EntityItem also saves Health,
        // Age and PickupDelay.
        tag.func_74782_a("Item", item.func_77955_b(new NBTTagCompound()));
        if (thrower != null) tag.func_74778_a("Thrower", thrower);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        item = new ItemStack(tag.func_74775_l("Item"));
        thrower = tag.func_74764_b("Thrower") ? tag.func_74779_i("Thrower") : null;
    }
}
