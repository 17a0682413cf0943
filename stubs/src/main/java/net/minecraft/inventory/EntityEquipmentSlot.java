// Stand-in for Minecraft 1.12.2's EntityEquipmentSlot: only what the mod calls.
package net.minecraft.inventory;

public enum EntityEquipmentSlot {
    HEAD, MAINHAND;
}
