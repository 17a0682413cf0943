// Stand-in for Forge 1.12.2's ClientCommandHandler: only what the mod calls.
package net.minecraftforge.client;

import net.minecraft.command.CommandHandler;

public class ClientCommandHandler extends CommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();
}
