// Stand-in for Minecraft 1.12.2's JsonToNBT: only what the mod calls.
package net.minecraft.nbt;

public class JsonToNBT {
}
