// Stand-in for Minecraft 1.12.2's EntityList: only what the mod calls.
package net.minecraft.entity;

public class EntityList {
}
