// Stand-in for Minecraft 1.12.2's ModelResourceLocation: only what the mod calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.util.ResourceLocation;

/**
 * Only null becomes "normal"; the game maps empty variants too.
 */
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.func_110624_b(), location.func_110623_a());
        this.variant = variant == null ? "normal" : variant.toLowerCase(java.util.Locale.ROOT);
    }

    public String func_177518_c() { return variant; }

    @Override
    public String toString() { return super.toString() + "#" + variant; }
}
