// Stand-in for Minecraft 1.12.2's StatList: only what the mod calls.
package net.minecraft.stats;

public class StatList {
}
