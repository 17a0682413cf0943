// Stand-in for Minecraft 1.12.2's ContainerWorkbench: only what the mod calls.
package net.minecraft.inventory;

public class ContainerWorkbench extends Container {
}
