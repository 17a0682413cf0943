// Stand-in for Minecraft 1.12.2's ICommand: only what the mod calls.
package net.minecraft.command;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public interface ICommand extends Comparable<ICommand> {
    /** Command name. */
    String func_71517_b();

    /** Usage text. */
    String func_71518_a(ICommandSender sender);

    /** Aliases. */
    List<String> func_71514_a();

    /** Runs the command. */
    void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException;

    /** Whether the sender may use the command. */
    boolean func_184882_a(MinecraftServer server, ICommandSender sender);

    /** Tab completions. */
    List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, @Nullable BlockPos targetPos);

    /** Whether the argument at index is a player name. */
    boolean func_82358_a(String[] args, int index);
}
