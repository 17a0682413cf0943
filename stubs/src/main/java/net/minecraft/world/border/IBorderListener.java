// Stand-in for Minecraft 1.12.2's IBorderListener: only what the mod calls.
package net.minecraft.world.border;

public interface IBorderListener {
    /** Size set at once. */
    void func_177694_a(WorldBorder border, double newSize);

    /** Size moving from oldSize to newSize over time ms. */
    void func_177692_a(WorldBorder border, double oldSize, double newSize, long time);

    void func_177693_a(WorldBorder border, double x, double z);

    void func_177691_a(WorldBorder border, int newTime);

    void func_177690_b(WorldBorder border, int newDistance);

    void func_177696_b(WorldBorder border, double newAmount);

    void func_177695_c(WorldBorder border, double newSize);
}
