// Stand-in for Minecraft 1.12.2's ShaderGroup: only what the mod calls.
package net.minecraft.client.shader;

public class ShaderGroup {
}
