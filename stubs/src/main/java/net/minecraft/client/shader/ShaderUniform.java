// Stand-in for Minecraft 1.12.2's ShaderUniform: only what the mod calls (keeps the values; no GL).
package net.minecraft.client.shader;

public class ShaderUniform {
    private final String name;
    private final float[] values = new float[4];

    public ShaderUniform(String name) { this.name = name; }

    public String func_148086_a() { return name; }

    public void func_148090_a(float a) { values[0] = a; }

    public void func_148087_a(float a, float b) { values[0] = a; values[1] = b; }

    public void func_148095_a(float a, float b, float c) { values[0] = a; values[1] = b; values[2] = c; }

    public void func_148081_a(float a, float b, float c, float d) {
        values[0] = a; values[1] = b; values[2] = c; values[3] = d;
    }
}
