/*
 * Defines one custom fluid per slot on vanilla textures: slots below 12 use the water textures and
 * default properties, and higher slots use the lava textures and lava-like physical values. Colour
 * and display name are read from CustomContent.fluidDef(slot) on every call, so definition edits
 * take effect immediately.
 */
package com.drararia.content;

import com.drararia.util.ChatUtil;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

/**
 * Универсальная жидкость кастомного контента на ванильных текстурах;
 * цвет и имя задаются данными.
 * slot 0–11 — на текстурах воды, с 12 — на лаве.
 */
public class ContentFluid extends Fluid {

    public final int slot;

    public ContentFluid(int slot) {
        super("drararia_fluid_" + slot,
                new ResourceLocation(slot < 12
                        ? "minecraft:blocks/water_still" : "minecraft:blocks/lava_still"),
                new ResourceLocation(slot < 12
                        ? "minecraft:blocks/water_flow" : "minecraft:blocks/lava_flow"));
        this.slot = slot;
        // Only lava-textured slots get the raised temperature, viscosity, density and full light
        // level; water slots keep the Fluid defaults.
        if (slot >= 12) {
            setTemperature(1300);
            setViscosity(6000);
            setDensity(3000);
            setLuminosity(15);
        }
    }

    /** Непрозрачный цвет из определения; без определения — белый */
    @Override
    public int getColor() {
        ContentPack.FluidDef d = CustomContent.fluidDef(slot);
        if (d == null) {
            return 0xFFFFFFFF;
        }
        // The alpha byte is forced to opaque: a colour of 0x3366CC becomes 0xFF3366CC, so a
        // definition can never make the fluid see-through.
        return 0xFF000000 | d.color;
    }

    @Override
    public String getLocalizedName(FluidStack stack) {
        ContentPack.FluidDef d = CustomContent.fluidDef(slot);
        // Without a definition, the name shows the slot number, for example "Жидкость 3".
        return d == null ? "Жидкость " + slot : ChatUtil.color(d.name);
    }
}
