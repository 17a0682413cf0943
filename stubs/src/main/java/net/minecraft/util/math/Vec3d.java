// Stand-in for Minecraft 1.12.2's Vec3d: only what the mod calls.
package net.minecraft.util.math;

public class Vec3d {
}
