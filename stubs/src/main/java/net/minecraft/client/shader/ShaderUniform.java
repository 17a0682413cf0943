// Stand-in for Minecraft 1.12.2's ShaderUniform: only what the mod calls.
package net.minecraft.client.shader;

public class ShaderUniform {
}
