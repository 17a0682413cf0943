// Stand-in for Minecraft 1.12.2's CommandWorldBorder: only what the mod calls.
package net.minecraft.command;

public class CommandWorldBorder extends CommandBase {
}
