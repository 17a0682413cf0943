// Stand-in for Minecraft 1.12.2's AxisAlignedBB: only what the mod calls.
package net.minecraft.util.math;

public class AxisAlignedBB {
}
