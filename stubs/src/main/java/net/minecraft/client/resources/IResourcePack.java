// Stand-in for Minecraft 1.12.2's IResourcePack: only what the mod calls.
package net.minecraft.client.resources;

public interface IResourcePack {
}
