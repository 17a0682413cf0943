// Stand-in for Forge 1.12.2's ModContainer: only what the mod calls.
package net.minecraftforge.fml.common;

public class ModContainer {
}
