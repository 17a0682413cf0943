// Stand-in for Minecraft 1.12.2's Framebuffer: only what the mod calls (keeps its size; no GL).
package net.minecraft.client.shader;

/**
 * Stores only size and clear color, with no GL framebuffer or texture made; other calls do
 * nothing.
 */
public class Framebuffer {
    public int field_147622_a;
    public int field_147620_b;
    public int field_147621_c;
    public int field_147618_d;
    public boolean field_147619_e;
    public int field_147617_g = -1;
    public float[] field_147627_i = new float[4];

    public Framebuffer(int width, int height, boolean useDepth) {
        this.field_147619_e = useDepth;
        func_147613_a(width, height);
    }

    public void func_147613_a(int width, int height) {
        this.field_147621_c = width;
        this.field_147618_d = height;
        this.field_147622_a = width;
        this.field_147620_b = height;
    }

    public void func_147604_a(float r, float g, float b, float a) {
        field_147627_i = new float[]{r, g, b, a};
    }

    public void func_147607_a(int filter) { }

    public void func_147610_a(boolean setViewport) { }

    public void func_147609_e() { }

    public void func_147608_a() { }
}
