// Stand-in for Minecraft 1.12.2's Items: only what the mod calls.
package net.minecraft.init;

public class Items {
}
