// Stand-in for Minecraft 1.12.2's Ingredient: only what the mod calls.
package net.minecraft.item.crafting;

public class Ingredient {
}
