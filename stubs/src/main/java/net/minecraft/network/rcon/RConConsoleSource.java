// Stand-in for Minecraft 1.12.2's RConConsoleSource: only what the mod calls.
package net.minecraft.network.rcon;

import net.minecraft.command.ICommandSender;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.World;

/** Commands sent over RCON; may use every command, replies go to the console. */
public class RConConsoleSource implements ICommandSender {
    private final MinecraftServer server;

    public RConConsoleSource(MinecraftServer server) {
        this.server = server;
    }

    @Override
    public String func_70005_c_() {
        return "Rcon";
    }

    /** Replies go where the console's go. */
    @Override
    public void func_145747_a(ITextComponent component) {
        // Minecraft buffers replies for the RCON client; this stub prints them on the console.
        server.func_145747_a(component);
    }

    /** The same rights as the console. */
    @Override
    public boolean func_70003_b(int permLevel, String commandName) {
        return server.func_70003_b(permLevel, commandName);
    }

    @Override
    public World func_130014_f_() {
        return server.func_130014_f_();
    }

    @Override
    public MinecraftServer func_184102_h() {
        return server;
    }
}
