// Stand-in for Minecraft 1.12.2's CommandBase: only what the mod calls.
package net.minecraft.command;

public abstract class CommandBase implements ICommand {
}
