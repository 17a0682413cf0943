// Stand-in for Minecraft 1.12.2's PlayerNotFoundException: only what the mod calls.
package net.minecraft.command;

public class PlayerNotFoundException extends CommandException {
    public PlayerNotFoundException(String message, Object... objects) {
        super(message, objects);
    }
}
