// Stand-in for Minecraft 1.12.2's WorldSettings: only what the mod calls.
package net.minecraft.world;

public class WorldSettings {
    public static class BorderData {
    }
    public static class Settings {
    }
}
