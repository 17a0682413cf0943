// Stand-in for Minecraft 1.12.2's ICommandManager: only what the mod calls.
package net.minecraft.command;

import java.util.Map;

public interface ICommandManager {
    /** Runs a command line for the sender; returns the command's result count (0 on failure). */
    int func_71556_a(ICommandSender sender, String rawCommand);

    /** Commands by name and alias. */
    Map<String, ICommand> func_71555_a();
}
