// Stand-in for Minecraft 1.12.2's MinecraftServer: only what the mod calls.
package net.minecraft.server;

import net.minecraft.command.ICommandSender;

public class MinecraftServer implements ICommandSender {
}
