// Stand-in for Minecraft 1.12.2's RenderGlobal: only what the mod calls (draws nothing).
package net.minecraft.client.renderer;

import net.minecraft.util.math.AxisAlignedBB;

public class RenderGlobal {
    public static void func_189697_a(AxisAlignedBB box, float r, float g, float b, float a) { }

    public static void func_189696_b(AxisAlignedBB box, float r, float g, float b, float a) { }
}
