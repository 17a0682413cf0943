// Stand-in for Minecraft 1.12.2's EnumDyeColor: only what the mod calls.
package net.minecraft.item;

public enum EnumDyeColor {
    BLACK, ORANGE, RED;
}
