// Stand-in for Minecraft 1.12.2's CommandException: only what the mod calls.
package net.minecraft.command;

public class CommandException extends Exception {
}
