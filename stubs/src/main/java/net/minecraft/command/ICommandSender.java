// Stand-in for Minecraft 1.12.2's ICommandSender: only what the mod calls.
package net.minecraft.command;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

public interface ICommandSender {
    /** Name of the sender. */
    String func_70005_c_();

    /** Sends a chat message to the sender. */
    default void func_145747_a(ITextComponent component) {
    }

    /** Whether the sender may use a command needing the given op level. */
    boolean func_70003_b(int permLevel, String commandName);

    /** The world the sender is in. */
    World func_130014_f_();

    /** The server, or null. */
    MinecraftServer func_184102_h();
}
