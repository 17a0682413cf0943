// Stand-in for Minecraft 1.12.2's Container: only what the mod calls.
package net.minecraft.inventory;

public abstract class Container {
}
