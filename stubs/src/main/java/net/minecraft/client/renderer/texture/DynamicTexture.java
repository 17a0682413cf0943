// Stand-in for Minecraft 1.12.2's DynamicTexture: only what the mod calls (keeps its pixels; uploads nothing).
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
    private final int[] data;

    public DynamicTexture(int width, int height) {
        this.data = new int[width * height];
    }

    public int[] func_110565_c() { return data; }

    /**
     * Does nothing here; Minecraft uploads the pixels to GL.
     */
    public void func_110564_a() { }
}
