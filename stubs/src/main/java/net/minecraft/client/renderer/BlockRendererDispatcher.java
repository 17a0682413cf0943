// Stand-in for Minecraft 1.12.2's BlockRendererDispatcher: only what the mod calls.
package net.minecraft.client.renderer;

public class BlockRendererDispatcher {
}
