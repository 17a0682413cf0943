// Stand-in for Minecraft 1.12.2's TextureMap: only what the mod calls.
package net.minecraft.client.renderer.texture;

public class TextureMap {
}
