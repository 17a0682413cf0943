// Stand-in for Minecraft 1.12.2's HoverEvent: only what the mod calls.
package net.minecraft.util.text.event;

public class HoverEvent {
    public enum Action {
        SHOW_TEXT;
    }
}
