// Stand-in for Minecraft 1.12.2's TextureManager: only what the mod calls (binds nothing).
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, ITextureObject> textures = new HashMap<>();

    public void func_110577_a(ResourceLocation location) {
        // Neither loads nor binds here, unlike Minecraft.
        textures.computeIfAbsent(location, SimpleTexture::new);
    }

    public ITextureObject func_110581_b(ResourceLocation location) { return textures.get(location); }
}
