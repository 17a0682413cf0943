// Stand-in for Minecraft 1.12.2's MathHelper: only what the mod calls.
package net.minecraft.util.math;

public class MathHelper {
}
