// Stand-in for Minecraft 1.12.2's Shader: only what the mod calls (compiles nothing; rendering does nothing).
package net.minecraft.client.shader;

import java.io.IOException;

import org.lwjgl.util.vector.Matrix4f;

import net.minecraft.client.resources.IResourceManager;

/**
 * The constructor loads no program and ignores its resources and name; other methods do nothing.
 */
public class Shader {
    public final Framebuffer field_148052_a;
    public final Framebuffer field_148051_c;
    private final ShaderManager manager = new ShaderManager();

    public Shader(IResourceManager resources, String programName, Framebuffer in, Framebuffer out) throws IOException {
        this.field_148052_a = in;
        this.field_148051_c = out;
    }

    public void func_148041_a(String name, Object auxFramebuffer, int width, int height) { }

    public void func_148045_a(Matrix4f projection) { }

    public void func_148042_a(float partialTicks) { }

    public ShaderManager func_148043_c() { return manager; }

    public void func_148044_b() { }
}
