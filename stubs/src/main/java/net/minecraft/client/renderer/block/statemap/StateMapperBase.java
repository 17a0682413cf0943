// Stand-in for Minecraft 1.12.2's StateMapperBase: only what the mod calls.
package net.minecraft.client.renderer.block.statemap;

public class StateMapperBase {
}
