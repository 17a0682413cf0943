// Stand-in for Minecraft 1.12.2's ContainerPlayer: only what the mod calls.
package net.minecraft.inventory;

public class ContainerPlayer extends Container {
}
