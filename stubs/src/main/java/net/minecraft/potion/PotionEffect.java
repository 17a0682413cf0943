// Stand-in for Minecraft 1.12.2's PotionEffect: only what the mod calls.
package net.minecraft.potion;

public class PotionEffect {
}
