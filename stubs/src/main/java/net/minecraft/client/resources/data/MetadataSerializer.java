// Stand-in for Minecraft 1.12.2's MetadataSerializer: only what the mod calls.
package net.minecraft.client.resources.data;

public class MetadataSerializer {
}
