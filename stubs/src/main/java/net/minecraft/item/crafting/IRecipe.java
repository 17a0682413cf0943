// Stand-in for Minecraft 1.12.2's IRecipe: only what the mod calls.
package net.minecraft.item.crafting;

import net.minecraftforge.registries.IForgeRegistryEntry;

public interface IRecipe extends IForgeRegistryEntry<IRecipe> {
}
