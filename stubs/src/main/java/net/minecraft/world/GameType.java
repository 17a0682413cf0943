// Stand-in for Minecraft 1.12.2's GameType: only what the mod calls.
package net.minecraft.world;

public enum GameType {
    ADVENTURE, CREATIVE, NOT_SET, SPECTATOR, SURVIVAL;
}
