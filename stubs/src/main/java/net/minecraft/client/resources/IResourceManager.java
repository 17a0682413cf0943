// Stand-in for Minecraft 1.12.2's IResourceManager: only what the mod calls.
package net.minecraft.client.resources;

public interface IResourceManager {
}
