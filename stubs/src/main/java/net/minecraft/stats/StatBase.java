// Stand-in for Minecraft 1.12.2's StatBase: only what the mod calls.
package net.minecraft.stats;

public class StatBase {
    private final String id;

    public StatBase(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Only the id here, while Minecraft's toString lists several fields.
        return id;
    }
}
