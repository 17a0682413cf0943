// Stand-in for Forge 1.12.2's MinecraftForge: only what the mod calls.
package net.minecraftforge.common;

public class MinecraftForge {
}
