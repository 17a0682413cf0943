// Stand-in for Minecraft 1.12.2's GLAllocation: only what the mod calls.
package net.minecraft.client.renderer;

public class GLAllocation {
}
