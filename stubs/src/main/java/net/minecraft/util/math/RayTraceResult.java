// Stand-in for Minecraft 1.12.2's RayTraceResult: only what the mod calls.
package net.minecraft.util.math;

public class RayTraceResult {
    public enum Type {
        BLOCK;
    }
}
