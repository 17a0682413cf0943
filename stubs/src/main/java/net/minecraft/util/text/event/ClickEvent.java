// Stand-in for Minecraft 1.12.2's ClickEvent: only what the mod calls.
package net.minecraft.util.text.event;

public class ClickEvent {
    public enum Action {
        RUN_COMMAND, SUGGEST_COMMAND;
    }
}
