// Stand-in for Minecraft 1.12.2's IBakedModel: only what the mod calls.
package net.minecraft.client.renderer.block.model;

public interface IBakedModel {
}
