// Stand-in for Minecraft 1.12.2's RConConsoleSource: only what the mod calls.
package net.minecraft.network.rcon;

import net.minecraft.command.ICommandSender;

public class RConConsoleSource implements ICommandSender {
}
