// Stand-in for Minecraft 1.12.2's HoverEvent: only what the mod calls.
package net.minecraft.util.text.event;

import java.util.Objects;
import net.minecraft.util.text.ITextComponent;

public class HoverEvent {
    private final Action action;
    private final ITextComponent value;

    public HoverEvent(Action action, ITextComponent value) {
        this.action = action;
        this.value = value;
    }

    public Action func_150701_a() {
        return action;
    }

    public ITextComponent func_150702_b() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent && ((HoverEvent) o).action == action && Objects.equals(((HoverEvent) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        SHOW_TEXT, SHOW_ITEM, SHOW_ENTITY;
    }
}
