// Stand-in for Minecraft 1.12.2's CreativeTabs: only what the mod calls.
package net.minecraft.creativetab;

public abstract class CreativeTabs {
}
