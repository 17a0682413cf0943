// Stand-in for Forge 1.12.2's CommandEvent: only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraftforge.fml.common.eventhandler.Event;

/** A command is about to run; cancelling stops it. */
@Event.Cancelable
public class CommandEvent extends Event {
    private final ICommand command;
    private final ICommandSender sender;
    private String[] parameters;

    public CommandEvent(ICommand command, ICommandSender sender, String[] parameters) {
        this.command = command;
        this.sender = sender;
        this.parameters = parameters;
    }

    public ICommand getCommand() {
        return command;
    }

    public ICommandSender getSender() {
        return sender;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }
}
