/*
 * Keeps a block's set of category names in insertion order, starting with "edit". toggle flips a
 * name in or out of the set. The set is stored in the block's saved data as a list of strings.
 */
package com.drararia.tile;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.tileentity.TileEntity;

public class TileGlitchChest extends TileEntity {
    private final Set<String> categories = new LinkedHashSet<>();

    public TileGlitchChest() {
        categories.add("edit");
    }

    /**
     * Returns the live set, so changes made through it are not marked as unsaved.
     */
    public Set<String> categories() {
        return categories;
    }

    public void toggle(String category) {
        // remove returns false when the name was absent, so a single call adds a missing name and
        // removes a present one.
        if (!categories.remove(category)) categories.add(category);
        func_70296_d();
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        // The set is replaced only when a categories list is saved; otherwise the constructor's
        // "edit" entry stays.
        if (nbt.func_150297_b("categories", 9)) {
            categories.clear();
            NBTTagList list = nbt.func_150295_c("categories", 8);
            for (int i = 0; i < list.func_74745_c(); i++) {
                categories.add(list.func_150307_f(i));
            }
        }
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        NBTTagList list = new NBTTagList();
        for (String c : categories) list.func_74742_a(new NBTTagString(c));
        nbt.func_74782_a("categories", list);
        return nbt;
    }
}
