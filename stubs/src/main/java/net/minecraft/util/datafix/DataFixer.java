// Stand-in for Minecraft 1.12.2's DataFixer: only what the mod calls.
package net.minecraft.util.datafix;

public class DataFixer {
}
