// Stand-in for Minecraft 1.12.2's OpenGlHelper: only what the mod calls (no GL: shaders unsupported).
package net.minecraft.client.renderer;

public class OpenGlHelper {
    public static boolean field_148824_g;
    public static int field_77478_a = 33984;
    public static int field_77476_b = 33985;

    public static boolean func_148822_b() { return false; }

    public static void func_77475_a(int target, float x, float y) { }
}
