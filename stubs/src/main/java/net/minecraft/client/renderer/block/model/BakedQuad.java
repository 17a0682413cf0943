// Stand-in for Minecraft 1.12.2's BakedQuad: only what the mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
}
