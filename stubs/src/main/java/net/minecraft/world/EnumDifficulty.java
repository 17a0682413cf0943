// Stand-in for Minecraft 1.12.2's EnumDifficulty: only what the mod calls.
package net.minecraft.world;

public enum EnumDifficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public int func_151525_a() {
        return ordinal();
    }

    public static EnumDifficulty func_151523_a(int id) {
        EnumDifficulty[] all = values();
        // floorMod wraps negative ids; Minecraft's % makes them throw.
        return all[Math.floorMod(id, all.length)];
    }
}
