// Stand-in for Minecraft 1.12.2's ICommandSender: only what the mod calls.
package net.minecraft.command;

public interface ICommandSender {
}
