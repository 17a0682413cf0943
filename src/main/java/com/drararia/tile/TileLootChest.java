/*
 * Keeps a 27-slot item template for a loot chest together with its settings: a lazily created
 * identifier, a display name, a once or refill mode, and a refill interval in minutes. Each setter
 * marks the block as changed. Everything is written to and read from the block's saved data, and
 * the template goes through the static list helpers, which other code can also call.
 */
package com.drararia.tile;

import java.util.UUID;

import net.minecraft.inventory.InventoryBasic;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;

/**
 * Loot chest: its content is a TEMPLATE, not real storage.
 */
public class TileLootChest extends TileEntity {
    public static final int SIZE = 27;

    private final InventoryBasic template = new InventoryBasic("loot", false, SIZE);

    /** Identity of this physical chest, generated lazily. */
    private String chestId = "";
    private String name = "Сундук добычи";

    /** "once" or "refill". */
    private String mode = "once";
    /** Refill interval in minutes. */
    private int refillMinutes = 60;

    public InventoryBasic getTemplate() { return template; }

    public String getChestId() {
        // The id stays empty until first requested, including after loading data with no chestId.
        // The first call therefore creates a random UUID and marks the block changed so that the
        // id gets saved.
        if (chestId.isEmpty()) {
            chestId = UUID.randomUUID().toString();
            func_70296_d();
        }
        return chestId;
    }

    public String getName() { return name; }
    public void setName(String name) {
        // Null or blank names fall back to the default name; other names are stored trimmed, e.g.
        // "  Vault " becomes "Vault".
        this.name = (name == null || name.trim().isEmpty()) ? "Сундук добычи" : name.trim();
        func_70296_d();
    }

    public String getMode() { return mode; }
    public void toggleMode() {
        // Any value other than "once", including an odd one loaded from data, switches to "once".
        mode = "once".equals(mode) ? "refill" : "once";
        func_70296_d();
    }

    public int getRefillMinutes() { return refillMinutes; }
    public void setRefillMinutes(int minutes) {
        // Values below 1, such as 0 or -5, become 1.
        this.refillMinutes = Math.max(1, minutes);
        func_70296_d();
    }

    public boolean isTemplateEmpty() {
        for (int i = 0; i < SIZE; i++) if (!template.func_70301_a(i).func_190926_b()) return false;
        return true;
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        chestId = nbt.func_74779_i("chestId");
        // A missing name keeps the current value, while a missing mode or interval resets to
        // "once" and 60.
        name = nbt.func_74764_b("name") ? nbt.func_74779_i("name") : name;
        mode = nbt.func_74764_b("mode") ? nbt.func_74779_i("mode") : "once";
        refillMinutes = nbt.func_74764_b("refill") ? nbt.func_74762_e("refill") : 60;
        readInventory(template, nbt.func_150295_c("template", 10));
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        nbt.func_74778_a("chestId", chestId);
        nbt.func_74778_a("name", name);
        nbt.func_74778_a("mode", mode);
        nbt.func_74768_a("refill", refillMinutes);
        nbt.func_74782_a("template", writeInventory(template));
        return nbt;
    }

    // ---- inventory (de)serialization helpers --------------------------------

    public static NBTTagList writeInventory(InventoryBasic inv) {
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < inv.func_70302_i_(); i++) {
            ItemStack stack = inv.func_70301_a(i);
            // Empty slots are left out, and each stack that is kept records its slot index in a
            // Slot byte.
            if (stack.func_190926_b()) continue;
            NBTTagCompound tag = stack.func_77955_b(new NBTTagCompound());
            tag.func_74774_a("Slot", (byte) i);
            list.func_74742_a(tag);
        }
        return list;
    }

    public static void readInventory(InventoryBasic inv, NBTTagList list) {
        // The inventory is cleared first, so any slot not in the list ends up empty.
        inv.func_174888_l();
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound tag = list.func_150305_b(i);
            // Masking with 255 reads the byte as unsigned (0 to 255), and indices at or past the
            // inventory size are dropped.
            int slot = tag.func_74771_c("Slot") & 255;
            if (slot < inv.func_70302_i_()) {
                inv.func_70299_a(slot, new ItemStack(tag));
            }
        }
    }
}
