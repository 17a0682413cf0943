// Stand-in for Minecraft 1.12.2's CooldownTracker (kept beside the player): only what the mod calls.
package net.minecraft.entity.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.item.Item;

public class CooldownTracker {
    private final Map<Item, Integer> ends = new HashMap<>();
    private int ticks;

    /** Whether the item is still cooling down. */
    public boolean func_185141_a(Item item) {
        Integer end = ends.get(item);
        return end != null && end > ticks;
    }

    /** Starts a cooldown of the given ticks. */
    public void func_185145_a(Item item, int duration) {
        ends.put(item, ticks + duration);
    }

    /** One tick passes. */
    public void func_185144_a() {
        ticks++;
        ends.values().removeIf(end -> end <= ticks);
    }
}
