// Stand-in for Minecraft 1.12.2's VertexFormat: only what the mod calls.
package net.minecraft.client.renderer.vertex;

public class VertexFormat {
}
