/*
 * Puts a ContentFluid into the world as a classic flowing fluid block, registered as
 * cfluid_<slot>; slot 5, for example, gives cfluid_5.
 */
package com.drararia.content;

import net.minecraft.block.material.Material;
import net.minecraftforge.fluids.BlockFluidClassic;
import net.minecraftforge.fluids.Fluid;

/**
 * Блок универсальной жидкости: материал воды для слотов до 12, иначе лавы.
 */
public class ContentFluidBlock extends BlockFluidClassic {

    public final int slot;

    public ContentFluidBlock(Fluid fluid, int slot) {
        super(fluid, slot < 12 ? Material.field_151586_h : Material.field_151587_i);
        this.slot = slot;
        setRegistryName("drararia", "cfluid_" + slot);
        func_149663_c("drararia.cfluid");
    }
}
