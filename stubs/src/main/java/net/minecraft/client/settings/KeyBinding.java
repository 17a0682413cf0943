// Stand-in for Minecraft 1.12.2's KeyBinding: only what the mod calls.
package net.minecraft.client.settings;

public class KeyBinding {
}
