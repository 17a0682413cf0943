// Stand-in for Minecraft 1.12.2's CommandException: only what the mod calls.
package net.minecraft.command;

public class CommandException extends Exception {
    private final Object[] errorObjects;

    public CommandException(String message, Object... objects) {
        super(message, null, true, false);
        this.errorObjects = objects;
    }

    /** Arguments for the message. */
    public Object[] func_74844_a() {
        return errorObjects;
    }
}
