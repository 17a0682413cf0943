// Stand-in for Minecraft 1.12.2's ICommand: only what the mod calls.
package net.minecraft.command;

public interface ICommand extends Comparable<ICommand> {
}
