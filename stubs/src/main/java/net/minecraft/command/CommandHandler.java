// Stand-in for Minecraft 1.12.2's CommandHandler: only what the mod calls.
package net.minecraft.command;

public class CommandHandler implements ICommandManager {
}
