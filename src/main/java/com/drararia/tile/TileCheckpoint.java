package com.drararia.tile;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;

/** Контрольная точка: хранит только своё название (показывается игроку при касании). */
public class TileCheckpoint extends TileEntity {

    /**
     * The name stays empty until setName is called or a saved name is read.
     */
    private String name = "";

    public String getName() { return name; }

    public void setName(String name) {
        this.name = name;
        func_70296_d();
    }

    @Override
    public void func_145839_a(NBTTagCompound nbt) {
        super.func_145839_a(nbt);
        // A missing key reads as an empty string, which Checkpoints treats as an unnamed point.
        name = nbt.func_74779_i("name");
    }

    @Override
    public NBTTagCompound func_189515_b(NBTTagCompound nbt) {
        super.func_189515_b(nbt);
        // This key must match the one read in func_145839_a.
        nbt.func_74778_a("name", name);
        return nbt;
    }
}
