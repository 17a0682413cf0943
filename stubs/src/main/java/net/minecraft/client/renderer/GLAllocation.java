// Stand-in for Minecraft 1.12.2's GLAllocation: only what the mod calls (no GL).
package net.minecraft.client.renderer;

public class GLAllocation {
    /**
     * Always 0 here; no display list is made.
     */
    public static int func_74526_a(int range) { return 0; }

    public static void func_74523_b(int list) { }
}
