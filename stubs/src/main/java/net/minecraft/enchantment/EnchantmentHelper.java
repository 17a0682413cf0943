// Stand-in for Minecraft 1.12.2's EnchantmentHelper: only what the mod calls.
package net.minecraft.enchantment;

public class EnchantmentHelper {
}
