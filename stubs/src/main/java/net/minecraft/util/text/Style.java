// Stand-in for Minecraft 1.12.2's Style: only what the mod calls.
package net.minecraft.util.text;

public class Style {
}
