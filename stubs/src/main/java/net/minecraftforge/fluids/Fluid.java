// Stand-in for Forge 1.12.2's Fluid: only what the mod calls.
package net.minecraftforge.fluids;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.util.ResourceLocation;

public class Fluid {
    protected final String fluidName;
    protected final ResourceLocation still;
    protected final ResourceLocation flowing;
    protected String unlocalizedName;
    protected int luminosity = 0;
    protected int density = 1000;
    protected int temperature = 300;
    protected int viscosity = 1000;
    protected Block block;

    public Fluid(String fluidName, ResourceLocation still, ResourceLocation flowing) {
        this.fluidName = fluidName.toLowerCase(java.util.Locale.ENGLISH);
        this.unlocalizedName = fluidName;
        this.still = still;
        this.flowing = flowing;
    }

    public String getName() {
        return fluidName;
    }

    public ResourceLocation getStill() {
        return still;
    }

    public ResourceLocation getFlowing() {
        return flowing;
    }

    public Fluid setUnlocalizedName(String name) {
        this.unlocalizedName = name;
        return this;
    }

    public String getUnlocalizedName() {
        return "fluid." + unlocalizedName;
    }

    public String getLocalizedName(FluidStack stack) {
        // Gives the untranslated key, such as fluid.water, where Forge translates it into the
        // current language.
        return getUnlocalizedName();
    }

    public Fluid setLuminosity(int luminosity) {
        this.luminosity = luminosity;
        return this;
    }

    public Fluid setDensity(int density) {
        this.density = density;
        return this;
    }

    public Fluid setTemperature(int temperature) {
        this.temperature = temperature;
        return this;
    }

    public Fluid setViscosity(int viscosity) {
        this.viscosity = viscosity;
        return this;
    }

    public int getLuminosity() {
        return luminosity;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getViscosity() {
        return viscosity;
    }

    /** ARGB colour; white by default. */
    public int getColor() {
        return 0xFFFFFFFF;
    }

    public Fluid setBlock(Block block) {
        // A second, different block is ignored silently here, where Forge also logs a warning.
        if (this.block == null || this.block == block) this.block = block;
        return this;
    }

    @Nullable
    public Block getBlock() {
        return block;
    }

    @Override
    public String toString() {
        return fluidName;
    }
}
