// Stand-in for Minecraft 1.12.2's GameType: only what the mod calls.
package net.minecraft.world;

public enum GameType {
    NOT_SET(-1),
    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    /** Numeric id (-1 for NOT_SET). */
    public int func_77148_a() {
        return id;
    }


    /** By id; unknown ids give SURVIVAL. */
    public static GameType func_77146_a(int id) {
        for (GameType t : values()) if (t.id == id) return t;
        return SURVIVAL;
    }



}
