// Stand-in for Minecraft 1.12.2's Entity: only what the mod calls.
package net.minecraft.entity;

import net.minecraft.command.ICommandSender;

public abstract class Entity implements ICommandSender {
}
