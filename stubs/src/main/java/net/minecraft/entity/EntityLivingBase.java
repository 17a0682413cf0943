// Stand-in for Minecraft 1.12.2's EntityLivingBase: only what the mod calls.
package net.minecraft.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.inventory.EntityEquipmentSlot;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.potion.Potion;
import net.minecraft.potion.PotionEffect;
import net.minecraft.util.EnumHand;
import net.minecraft.world.World;

public abstract class EntityLivingBase extends Entity {
    /** Body yaw, and at the start of the tick. */
    public float field_70761_aq, field_70760_ar;
    /** Head yaw, and at the start of the tick. */
    public float field_70759_as, field_70758_at;
    /** Limb swing amount, its previous value, and the swing itself. */
    public float field_70721_aZ, field_184618_aE, field_184619_aG;

    private float health;
    private final ItemStack[] hands = {ItemStack.field_190927_a, ItemStack.field_190927_a};
    private final ItemStack[] armor = {ItemStack.field_190927_a, ItemStack.field_190927_a, ItemStack.field_190927_a, ItemStack.field_190927_a};
    private final List<PotionEffect> effects = new ArrayList<>();

    public EntityLivingBase(World world) {
        super(world);
        this.health = func_110138_aP();
    }

    // ---- health

    public float func_110143_aJ() {
        return health;
    }

    public void func_70606_j(float value) {
        health = Math.max(0.0F, Math.min(func_110138_aP(), value));
    }

    public float func_110138_aP() {
        // Fixed at 20 here, while Minecraft reads the max health attribute, which defaults to 20.
        return 20.0F;
    }

    @Override
    public boolean func_70089_S() {
        return !field_70128_L && health > 0.0F;
    }

    // ---- head

    @Override
    public void func_70034_d(float yaw) {
        field_70759_as = yaw;
    }

    @Override
    public float func_70079_am() {
        return field_70759_as;
    }

    // ---- equipment

    public ItemStack func_184582_a(EntityEquipmentSlot slot) {
        int i = slotIndex(slot);
        return i < 2 ? hands[i] : armor[i - 2];
    }

    public void func_184201_a(EntityEquipmentSlot slot, ItemStack stack) {
        int i = slotIndex(slot);
        ItemStack s = stack == null ? ItemStack.field_190927_a : stack;
        if (i < 2) hands[i] = s;
        else armor[i - 2] = s;
    }

    /** 0 main hand, 1 off hand, 2..5 feet, legs, chest, head. */
    protected static int slotIndex(EntityEquipmentSlot slot) {
        switch (slot.name()) {
            case "MAINHAND": return 0;
            case "OFFHAND": return 1;
            case "FEET": return 2;
            case "LEGS": return 3;
            case "CHEST": return 4;
            default: return 5;
        }
    }

    public ItemStack func_184586_b(EnumHand hand) {
        return hand == EnumHand.OFF_HAND ? func_184592_cb() : func_184614_ca();
    }

    public ItemStack func_184614_ca() {
        return hands[0];
    }

    public ItemStack func_184592_cb() {
        return hands[1];
    }

    // ---- potion effects

    public Collection<PotionEffect> func_70651_bq() {
        return effects;
    }

    /** Adds an effect, replacing one of the same potion. */
    public void func_70690_d(PotionEffect effect) {
        if (effect == null) return;
        func_184589_d(effect.func_188419_a());
        // This replaces an existing effect of the same potion, while Minecraft combines the two
        // and can refuse effects the entity is immune to.
        effects.add(effect);
    }

    public void func_184589_d(Potion potion) {
        effects.removeIf(e -> e.func_188419_a() == potion);
    }

    public void func_70674_bp() {
        effects.clear();
    }

    // ---- NBT

    @Override
    protected void func_70014_b(NBTTagCompound tag) {
        tag.func_74776_a("Health", health);
        NBTTagList items = new NBTTagList();
        for (ItemStack s : hands) items.func_74742_a(s.func_77955_b(new NBTTagCompound()));
        for (ItemStack s : armor) items.func_74742_a(s.func_77955_b(new NBTTagCompound()));
        // This writes one six-stack Equipment list, while Minecraft 1.12 saves hands and armour as
        // separate HandItems and ArmorItems lists, written by its living-entity subclass.
        tag.func_74782_a("Equipment", items);
        NBTTagList list = new NBTTagList();
        for (PotionEffect e : effects) list.func_74742_a(e.func_82719_a(new NBTTagCompound()));
        tag.func_74782_a("ActiveEffects", list);
    }

    @Override
    protected void func_70037_a(NBTTagCompound tag) {
        if (tag.func_74764_b("Health")) health = tag.func_74760_g("Health");
        NBTTagList items = tag.func_150295_c("Equipment", 10);
        for (int i = 0; i < items.func_74745_c() && i < 6; i++) {
            ItemStack s = new ItemStack(items.func_150305_b(i));
            if (i < 2) hands[i] = s;
            else armor[i - 2] = s;
        }
        effects.clear();
        NBTTagList list = tag.func_150295_c("ActiveEffects", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            PotionEffect e = PotionEffect.func_82722_b(list.func_150305_b(i));
            if (e != null) effects.add(e);
        }
    }
}
