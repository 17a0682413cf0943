// Stand-in for Minecraft 1.12.2's BufferBuilder: only what the mod calls (counts vertices, keeps nothing else).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.vertex.VertexFormat;

public class BufferBuilder {
    private int vertexCount;
    private int drawMode;
    private VertexFormat format;

    public BufferBuilder(int bufferSize) { }

    public void func_181668_a(int mode, VertexFormat format) {
        this.drawMode = mode;
        this.format = format;
        // This resets the count like the real begin method, but never throws when called while
        // already building.
        this.vertexCount = 0;
    }

    public BufferBuilder func_181662_b(double x, double y, double z) { return this; }

    public BufferBuilder func_187315_a(double u, double v) { return this; }

    public BufferBuilder func_181666_a(float r, float g, float b, float a) { return this; }

    public BufferBuilder func_181669_b(int r, int g, int b, int a) { return this; }

    public BufferBuilder func_187314_a(int sky, int block) { return this; }

    public BufferBuilder func_181663_c(float x, float y, float z) { return this; }

    public void func_181675_d() { vertexCount++; }

    public void func_178977_d() { }

    public int func_178989_h() { return vertexCount; }

    public int func_178979_i() { return drawMode; }

    public VertexFormat func_178973_g() { return format; }
}
