// Stand-in for Minecraft 1.12.2's NBTTagString: only what the mod calls.
package net.minecraft.nbt;

public class NBTTagString extends NBTBase {
}
