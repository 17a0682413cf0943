// Stand-in for Minecraft 1.12.2's Minecraft: only what the mod calls.
package net.minecraft.client;

public class Minecraft {
}
