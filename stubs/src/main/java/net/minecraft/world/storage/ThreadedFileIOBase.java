// Stand-in for Minecraft 1.12.2's ThreadedFileIOBase: only what the mod calls.
package net.minecraft.world.storage;

public class ThreadedFileIOBase {
}
