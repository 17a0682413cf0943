// Stand-in for Minecraft 1.12.2's MobEffects: only what the mod calls.
package net.minecraft.init;

public class MobEffects {
}
