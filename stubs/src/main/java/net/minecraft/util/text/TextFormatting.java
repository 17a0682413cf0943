// Stand-in for Minecraft 1.12.2's TextFormatting: only what the mod calls.
package net.minecraft.util.text;

public enum TextFormatting {
    AQUA, BOLD, DARK_PURPLE, GOLD, GRAY, GREEN, YELLOW;
}
