// Stand-in for Minecraft 1.12.2's ClickType: only what the mod calls.
package net.minecraft.inventory;

public enum ClickType {
    PICKUP, PICKUP_ALL, QUICK_CRAFT, QUICK_MOVE, THROW;
}
