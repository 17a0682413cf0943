// Stand-in for Minecraft 1.12.2's EntityHanging: only what the mod calls.
package net.minecraft.entity;

public class EntityHanging extends Entity {
}
