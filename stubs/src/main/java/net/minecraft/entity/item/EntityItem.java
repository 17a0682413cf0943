// Stand-in for Minecraft 1.12.2's EntityItem: only what the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;

public class EntityItem extends Entity {
}
