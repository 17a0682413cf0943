// Stand-in for Minecraft 1.12.2's SimpleTexture: only what the mod calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.util.ResourceLocation;

public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation field_110568_b;

    public SimpleTexture(ResourceLocation location) { this.field_110568_b = location; }
}
