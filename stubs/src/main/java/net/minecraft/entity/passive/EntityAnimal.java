// Stand-in for Minecraft 1.12.2's EntityAnimal: only what the mod calls.
package net.minecraft.entity.passive;

import net.minecraft.entity.EntityAgeable;

public class EntityAnimal extends EntityAgeable {
}
