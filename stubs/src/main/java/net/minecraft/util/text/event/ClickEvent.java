// Stand-in for Minecraft 1.12.2's ClickEvent: only what the mod calls.
package net.minecraft.util.text.event;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action func_150669_a() {
        return action;
    }

    public String func_150668_b() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent && ((ClickEvent) o).action == action && Objects.equals(((ClickEvent) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        OPEN_URL, OPEN_FILE, RUN_COMMAND, SUGGEST_COMMAND, CHANGE_PAGE;
    }
}
