// Stand-in for Minecraft 1.12.2's ScaledResolution: only what the mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    private final int width;
    private final int height;
    private final int scale;

    public ScaledResolution(Minecraft mc) {
        // The scale is fixed at 2, while the real class derives it from settings and window size.
        this.scale = 2;
        this.width = Math.max(1, mc.field_71443_c / scale);
        this.height = Math.max(1, mc.field_71440_d / scale);
    }

    public int func_78326_a() { return width; }

    public int func_78328_b() { return height; }

    public int func_78325_e() { return scale; }
}
