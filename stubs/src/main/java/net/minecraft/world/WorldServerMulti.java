// Stand-in for Minecraft 1.12.2's WorldServerMulti: only what the mod calls.
package net.minecraft.world;

public class WorldServerMulti extends WorldServer {
}
