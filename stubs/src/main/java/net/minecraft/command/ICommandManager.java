// Stand-in for Minecraft 1.12.2's ICommandManager: only what the mod calls.
package net.minecraft.command;

public interface ICommandManager {
}
