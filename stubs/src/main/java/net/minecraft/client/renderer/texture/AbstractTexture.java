// Stand-in for Minecraft 1.12.2's AbstractTexture: only what the mod calls (no GL id: always 0).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements ITextureObject {
    @Override
    public int func_110552_b() { return 0; }
}
