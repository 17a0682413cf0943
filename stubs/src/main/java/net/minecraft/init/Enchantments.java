// Stand-in for Minecraft 1.12.2's Enchantments: only what the mod calls.
package net.minecraft.init;

public class Enchantments {
}
