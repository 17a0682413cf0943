// Stand-in for Minecraft 1.12.2's FlatGeneratorInfo: only what the mod calls.
package net.minecraft.world.gen;

public class FlatGeneratorInfo {
}
