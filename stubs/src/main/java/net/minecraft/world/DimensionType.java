// Stand-in for Minecraft 1.12.2's DimensionType: only what the mod calls.
package net.minecraft.world;

public enum DimensionType {
    ;
}
