// Stand-in for Minecraft 1.12.2's Explosion: only what the mod calls.
package net.minecraft.world;

public class Explosion {
}
