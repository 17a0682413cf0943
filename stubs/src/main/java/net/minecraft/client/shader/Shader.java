// Stand-in for Minecraft 1.12.2's Shader: only what the mod calls.
package net.minecraft.client.shader;

public class Shader {
}
