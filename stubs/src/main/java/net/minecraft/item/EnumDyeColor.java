// Stand-in for Minecraft 1.12.2's EnumDyeColor: only what the mod calls.
package net.minecraft.item;

public enum EnumDyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, SILVER, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** Block metadata to colour; out-of-range values wrap into 0..15. */
    public static EnumDyeColor func_176764_b(int meta) {
        // Vanilla gives WHITE for out-of-range meta.
        return values()[meta & 15];
    }

    public int func_176765_a() {
        return ordinal();
    }

    public String func_176610_l() {
        return name().toLowerCase();
    }
}
